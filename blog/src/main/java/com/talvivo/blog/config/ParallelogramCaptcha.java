/*
 * Renders a captcha for a generated code as a filled background, a sheared parallelogram band
 * across it, and the code text centred on top. createCode first has the Hutool base class produce
 * the code, then draws it through createImage and stores the PNG result in the inherited
 * imageBytes. Size, colours, shear and interference count are read once from CaptchaProperties in
 * the constructor.
 */
package com.talvivo.blog.config;

import cn.hutool.captcha.AbstractCaptcha;
import cn.hutool.captcha.generator.CodeGenerator;

import com.talvivo.blog.captcha.CaptchaProperties;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws the code centered on a parallelogram, sheared by the configured shear value, over a filled
 * background and stores it as PNG bytes.
 */
public class ParallelogramCaptcha extends AbstractCaptcha {

    /**
     * Already decoded by CaptchaProperties, so drawing never parses colour strings.
     */
    private final Color parallelogramColor;
    private final Color fontColor;
    private final float shearValue;

    public ParallelogramCaptcha(CaptchaProperties properties, CodeGenerator generator) {
        // Width and height go to the base constructor and are then assigned again to the inherited
        // fields below.
        super(properties.getWidth(), properties.getHeight(), generator, properties.getInterfereCount());
        this.width = properties.getWidth();
        this.height = properties.getHeight();
        this.parallelogramColor = properties.getParallelogramColor();
        this.fontColor = properties.getFontColor();
        this.shearValue = properties.getShearValue();
    }

    @Override
    protected Image createImage(String code) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Uses the inherited background colour when one is set, otherwise white.
        g.setColor(this.background != null ? this.background : Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(parallelogramColor);
        // The top edge starts and the bottom edge ends height * shearValue in from the sides.
        int offset = Math.round(height * shearValue);
        // With the default 150x50 and shear 0.2, offset is round(10.0) = 10, so the vertices are
        // (10,0), (150,0), (140,50) and (0,50).
        g.fillPolygon(new int[] {offset, width, width - offset, 0}, new int[] {0, 0, height, height}, 4);

        g.setColor(this.fontColor);
        g.setFont(this.font);

        FontMetrics metrics = g.getFontMetrics();
        // Splits the leftover width evenly on both sides. A code wider than the image gives a
        // negative x, so the text is clipped on both sides.
        int x = (width - metrics.stringWidth(code)) / 2;
        // Centres the font's line box vertically, then adds the ascent because drawString takes a
        // baseline y.
        int y = (height - metrics.getHeight()) / 2 + metrics.getAscent();
        g.drawString(code, x, y);

        // Releases the graphics context. The image keeps what was drawn.
        g.dispose();
        return image;
    }

    @Override
    public void createCode() {
        this.generateCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The cast holds because createImage returns a BufferedImage. Write errors surface as
            // an unchecked exception with the cause attached.
            ImageIO.write((BufferedImage) createImage(code), "png", out);
            this.imageBytes = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("生成验证码图片失败", e);
        }
    }
}
