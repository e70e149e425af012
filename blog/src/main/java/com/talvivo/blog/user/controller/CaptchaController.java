/*
 * Serves GET /auth/captcha by building a one-off image captcha from configuration and remembering
 * its answer in Redis. The configured CaptchaType picks the code generator and its length, and the
 * configured CaptchaCategory picks the image class. The generated text is stored under "captcha:"
 * plus a random 32-character hex id for five minutes. The response carries only that id and a PNG
 * data URI, so the id is the client's sole link to the stored text.
 */
package com.talvivo.blog.user.controller;

import cn.hutool.captcha.AbstractCaptcha;
import cn.hutool.captcha.CircleCaptcha;
import cn.hutool.captcha.generator.CodeGenerator;
import cn.hutool.core.util.ReflectUtil;

import com.talvivo.blog.captcha.CaptchaProperties;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.config.ParallelogramCaptcha;
import com.talvivo.blog.user.enums.CaptchaCategory;
import com.talvivo.blog.user.enums.CaptchaType;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 验证码控制器
 *
 */
@RestController
@RequestMapping("/auth")
public class CaptchaController {

    /**
     * 验证码有效时长
     */
    private static final Duration CAPTCHA_TTL = Duration.ofMinutes(5);

    /**
     * Holds captcha answers; this class only writes them, so each entry disappears when
     * CAPTCHA_TTL runs out.
     */
    private final StringRedisTemplate stringRedisTemplate;

    // 注入验证码配置属性
    private final CaptchaProperties captchaProperties;


    @Autowired
    public CaptchaController(StringRedisTemplate stringRedisTemplate, CaptchaProperties captchaProperties) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.captchaProperties = captchaProperties;
    }

    /**
     * 生成图形验证码
     */
    @GetMapping("/captcha")
    public Result<Map<String, Object>> getCaptcha() {
        // 1. 生成攻击者无法预测的验证码UUID（主键）
        String captchaId = UUID.randomUUID().toString().replace("-", "");

        // 2. 获取验证码类型（字符/运算式）
        CaptchaType captchaType = captchaProperties.getType();
        // Any type other than MATH, CHAR included, takes its length from charLength; only MATH
        // uses numberLength.
        boolean isMath = CaptchaType.MATH == captchaType;
        Integer length = isMath ? captchaProperties.getNumberLength() : captchaProperties.getCharLength();

        // 3. 创建验证码生成器
        CodeGenerator codeGenerator = createCodeGenerator(captchaType, length);

        // 4. 创建验证码实例
        AbstractCaptcha captcha = createCaptcha(captchaType, codeGenerator);

        // 5. 生成验证码文本（底层会调用codeGenerator生成结果）
        captcha.createCode();
        // Read only after createCode, so the Redis value and the image encoded below come from the
        // same generated code.
        String captchaText = captcha.getCode();

        // 6. 存入Redis，5分钟过期
        stringRedisTemplate.opsForValue().set(
                "captcha:" + captchaId,
                captchaText,
                CAPTCHA_TTL
        );

        // 7. 返回给前端
        Map<String, Object> data = new HashMap<>();
        // This id is the suffix of the Redis key written above, so the client must send it back to
        // refer to this captcha.
        data.put("captchaId", captchaId);
        // The data-URI prefix lets the value go straight into an image source; the Base64 body is
        // the PNG of the captcha created above.
        data.put("captchaImage", "data:image/png;base64," + captcha.getImageBase64());

        return Result.success(data);
    }

    /**
     * 创建验证码生成器（适配UnsignedMathGenerator）
     */
    private CodeGenerator createCodeGenerator(CaptchaType captchaType, Integer length) {
        // When the one-argument constructor cannot be used, any exception leads to the no-argument
        // constructor, and the configured length is then not applied at all.
        Class<? extends CodeGenerator> generatorClass = captchaType.getClazz();
        // 优先使用带长度参数的构造，失败时回退到无参构造
        try {
            // 有参构造：传入长度
            return ReflectUtil.newInstance(generatorClass, length);
        } catch (Exception e) {
            // 兼容无参构造的情况
            return ReflectUtil.newInstance(generatorClass);
        }
    }

    /**
     * 创建验证码实例
     */
    private AbstractCaptcha createCaptcha(CaptchaType captchaType, CodeGenerator codeGenerator) {
        // Size and interference count are read up front for the reflective path and the
        // CircleCaptcha fallback; the parallelogram branch gets the whole properties object
        // instead.
        CaptchaCategory category = captchaProperties.getCategory();
        int width = captchaProperties.getWidth();
        int height = captchaProperties.getHeight();
        int interfereCount = captchaProperties.getInterfereCount();

        // 平行四边形：走自定义逻辑
        if (category == CaptchaCategory.PARALLELOGRAM) {
            return new ParallelogramCaptcha(captchaProperties, codeGenerator);
        }

        // 其他类型：反射创建
        try {
            // LINE, CIRCLE and SHEAR are built through a (width, height, generator,
            // interferenceCount) constructor found by reflection. If that throws, a CircleCaptcha
            // with the same four values is returned, so a mismatch changes the image style rather
            // than failing the request.
            Class<? extends AbstractCaptcha> captchaClass = category.getClazz();
            return ReflectUtil.newInstance(
                    captchaClass,
                    width, height, codeGenerator, interfereCount
            );
        } catch (Exception e) {
            // 反射失败兜底：直接创建CircleCaptcha（确保验证码能生成）
            return new CircleCaptcha(width, height, codeGenerator, interfereCount);
        }
    }
}
