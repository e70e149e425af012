/*
 * Produces arithmetic captcha text such as 12+5= or 9-3= and checks a user's integer answer
 * against it. generate builds the expression from two random operands. verify works the answer out
 * again by parsing the stored expression through evaluate, so no answer needs to be kept beside
 * the code. The operand digit count is fixed for each instance when it is constructed.
 */
package com.talvivo.blog.captcha;

import cn.hutool.captcha.generator.CodeGenerator;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 无负数结果的算术验证码生成器
 * <p>生成形如 "12+5=" 或 "9-3=" 的算式（减法时大数在前，结果不为负），
 * 校验时计算算式结果并与用户输入的整数比较。</p>
 */
public class UnsignedMathGenerator implements CodeGenerator {

    private static final long serialVersionUID = 1L;

    /** 默认每个运算数的最大位数 */
    private static final int DEFAULT_NUMBER_LENGTH = 2;

    /** 运算数位数上限（保证结果不溢出 int） */
    private static final int MAX_NUMBER_LENGTH = 9;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** 算式格式：非负整数 运算符 非负整数 */
    private static final Pattern EXPRESSION = Pattern.compile("^(\\d{1,18})([+-])(\\d{1,18})$");

    /** 每个运算数的最大位数 */
    private final int numberLength;

    public UnsignedMathGenerator() {
        this(DEFAULT_NUMBER_LENGTH);
    }

    /**
     * @param numberLength 每个运算数的最大位数，null 或小于 1 时取默认值 2，最大 9
     */
    public UnsignedMathGenerator(Integer numberLength) {
        // Example: null or 0 gives 2, 5 stays 5, and 12 is clamped to 9 on the next line.
        int len = (numberLength == null || numberLength < 1) ? DEFAULT_NUMBER_LENGTH : numberLength;
        this.numberLength = Math.min(len, MAX_NUMBER_LENGTH);
    }

    @Override
    public String generate() {
        // With numberLength 2 the bound is 100, so each operand is 0 to 99; with 9 it is 10^9,
        // which still fits in an int.
        int bound = (int) Math.pow(10, numberLength);
        int a = RANDOM.nextInt(bound);
        int b = RANDOM.nextInt(bound);
        if (RANDOM.nextBoolean()) {
            return a + "+" + b + "=";
        }
        // 减法：大数在前，结果不为负
        return Math.max(a, b) + "-" + Math.min(a, b) + "=";
    }

    @Override
    public boolean verify(String code, String userInputCode) {
        if (code == null || userInputCode == null) {
            return false;
        }
        Long expected = evaluate(code);
        if (expected == null) {
            return false;
        }
        try {
            // Spaces around the answer are ignored, and a non-numeric answer counts as wrong
            // instead of throwing.
            return Long.parseLong(userInputCode.trim()) == expected;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 计算 "a+b=" / "a-b=" 形式算式的结果，格式不符时返回 null
     */
    private static Long evaluate(String code) {
        // Spaces are stripped and a trailing = is removed before matching, so "12 + 5 =" evaluates
        // to 17; parsing into long keeps sums of 18-digit operands from overflowing.
        String expr = code.replace(" ", "");
        if (expr.endsWith("=")) {
            expr = expr.substring(0, expr.length() - 1);
        }
        Matcher m = EXPRESSION.matcher(expr);
        if (!m.matches()) {
            return null;
        }
        long left = Long.parseLong(m.group(1));
        long right = Long.parseLong(m.group(3));
        return "+".equals(m.group(2)) ? left + right : left - right;
    }
}
