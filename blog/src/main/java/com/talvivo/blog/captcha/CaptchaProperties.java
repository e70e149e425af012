/*
 * Binds the settings under security.captcha into one Spring bean and turns the two hex colour
 * strings into Color objects for drawing. Fields that have an initial value keep it unless
 * configuration overrides it, and the others stay null when unset.
 */
package com.talvivo.blog.captcha;

import com.talvivo.blog.user.enums.CaptchaCategory;
import com.talvivo.blog.user.enums.CaptchaType;

import java.awt.Color;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "security.captcha")
@Data
public class CaptchaProperties {

    /**
     * 验证码类型
     */
    private CaptchaType type;

    /**
     * 验证码类别
     */
    private CaptchaCategory category;

    /**
     * 数字验证码数字长度
     */
    private Integer numberLength;

    /**
     * 字符验证码字符长度
     */
    private Integer charLength;

    /**
     * 是否启用验证码
     */
    private Boolean enabled;

    /**
     * 平行四边形背景颜色
     */
    private String parallelogramColor = "#326496";

    /**
     * 字体颜色
     */
    private String fontColor = "#FFFFFF";

    /**
     * 图形切变系数
     */
    private Float shearValue = 0.2f;

    /**
     * 生成图片宽度
     */
    private Integer width = 150;

    /**
     * 生成图片高度
     */
    private Integer height = 50;

    /**
     * 干扰元素数量
     */
    private Integer interfereCount = 3;

    /**
     * Reads the string with Color.decode, which accepts forms such as "#326496". A malformed value
     * falls back to (50, 100, 150), the same colour the default string gives (0x32, 0x64, 0x96).
     */
    public Color getParallelogramBackgroundColorAsObject() {
        try {
            return Color.decode(parallelogramColor);
        } catch (NumberFormatException e) {
            return new Color(50, 100, 150);
        }
    }

    /**
     * Decodes the font colour the same way and falls back to white, which matches the default
     * "#FFFFFF".
     */
    public Color getFontColorAsObject() {
        try {
            return Color.decode(this.fontColor);
        } catch (NumberFormatException e) {
            return Color.WHITE;
        }
    }

    /**
     * This Color-returning getter takes the name Lombok would use for the String getter, so Lombok
     * does not generate that one. Callers such as ParallelogramCaptcha get a decoded colour.
     */
    public Color getParallelogramColor() {
        try {
            return Color.decode(parallelogramColor);
        } catch (NumberFormatException e) {
            return new Color(50, 100, 150);
        }
    }

    /**
     * Decodes the font colour under the field's own getter name, for the same reason as
     * getParallelogramColor.
     */
    public Color getFontColor() {
        try {
            return Color.decode(this.fontColor);
        } catch (NumberFormatException e) {
            return Color.WHITE;
        }
    }
}
