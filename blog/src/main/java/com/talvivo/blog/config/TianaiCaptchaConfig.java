/*
 * Builds the tianai-captcha slider application bean: a builder with an in-memory resource store
 * and default templates, an expiry for the "default" key, and background images registered under
 * "SLIDER". At startup it draws six randomly tinted gradient backgrounds and writes them as JPEG
 * files in a "talvivo-captcha" folder under the temp directory. If none can be written, it
 * registers one classpath image instead, so the list is never empty.
 */
package com.talvivo.blog.config;

import cloud.tianai.captcha.application.ImageCaptchaApplication;
import cloud.tianai.captcha.application.TACBuilder;
import cloud.tianai.captcha.resource.common.model.dto.Resource;
import cloud.tianai.captcha.resource.impl.LocalMemoryResourceStore;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * tianai-captcha 滑块拼图验证码配置。
 * <p>
 * 背景图使用工程内生成的柔和渐变。
 * 生成的图片写入系统临时目录，经 {@link LocalMemoryResourceStore} 加载为资源。
 */
@Configuration
public class TianaiCaptchaConfig {

    private static final Logger log = LoggerFactory.getLogger(TianaiCaptchaConfig.class);

    /**
     * Defaults to 120000 when the property is absent. The builder receives it unchanged as the
     * expiry of the "default" key.
     */
    @Value("${security.captcha.slider.expire:120000}")
    private long sliderExpire;

    /**
     * Every generated background is exactly 600x216.
     */
    private static final int BG_WIDTH = 600;
    private static final int BG_HEIGHT = 216;

    @Bean
    public ImageCaptchaApplication sliderCaptchaApplication() {
        TACBuilder builder = TACBuilder.builder()
                .setResourceStore(new LocalMemoryResourceStore())
                .addDefaultTemplate();
        builder.expire("default", sliderExpire);
        // 注册滑块背景图资源
        List<Resource> sliderResources = buildSliderResources();
        // Each background is registered under the "SLIDER" type, one call per file.
        for (Resource resource : sliderResources) {
            builder.addResource("SLIDER", resource);
        }
        ImageCaptchaApplication application = builder.build();
        log.info("tianai-captcha 滑块验证码初始化完成，背景图数量: {}", sliderResources.size());
        return application;
    }

    private List<Resource> buildSliderResources() {
        List<Resource> resources = new ArrayList<>();
        // Uses the same folder and file names (slider_bg_0.jpg to slider_bg_5.jpg) on every start,
        // so later runs overwrite earlier images.
        File dir = new File(System.getProperty("java.io.tmpdir"), "talvivo-captcha");
        // Writes images only when the folder already exists or was just created. Otherwise it logs
        // a warning and goes straight to the fallback.
        if (!dir.exists() && !dir.mkdirs()) {
            log.warn("无法创建滑块验证码背景图临时目录: {}", dir.getAbsolutePath());
        } else {
            for (int i = 0; i < 6; i++) {
                BufferedImage image = createGradientBackground(i);
                File file = new File(dir, "slider_bg_" + i + ".jpg");
                try {
                    // A failed write skips only that image, so fewer than six resources may be
                    // registered.
                    ImageIO.write(image, "jpg", file);
                    resources.add(new Resource("file", file.getAbsolutePath()));
                } catch (IOException e) {
                    log.warn("生成滑块验证码背景图失败: {}", file.getAbsolutePath(), e);
                }
            }
        }
        if (resources.isEmpty()) {
            // 兜底：文件生成失败时使用 classpath 中的内置背景图
            resources.add(new Resource("classpath", "META-INF/cut-image/resource/1.jpg"));
        }
        return resources;
    }

    /**
     * 生成柔和渐变 + 装饰光斑，作为滑块拼图背景图。
     */
    private BufferedImage createGradientBackground(int seed) {
        int width = BG_WIDTH;
        int height = BG_HEIGHT;
        // The image is RGB without alpha, which suits the JPEG files it is written to.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();

        // The seed mixes the index with the clock. For index 2 it is 2000 plus System.nanoTime() %
        // 1000, so colours vary between starts.
        Random random = new Random(seed * 1000L + System.nanoTime() % 1000);
        Color start = softColor(random);
        Color end = softColor(random);
        // The gradient runs diagonally from the top-left corner to the bottom-right corner.
        g.setPaint(new GradientPaint(0, 0, start, width, height, end));
        g.fillRect(0, 0, width, height);

        // 柔和光斑
        for (int i = 0; i < 6; i++) {
            int x = random.nextInt(width);
            int y = random.nextInt(height);
            // Radius is 30 to 149, and alpha is 20 to 59 out of 255, which keeps the white spots
            // faint.
            int r = 30 + random.nextInt(120);
            g.setColor(new Color(255, 255, 255, 20 + random.nextInt(40)));
            // The bounding box is centred on (x, y), so spots near the edges are partly clipped.
            g.fillOval(x - r, y - r, r * 2, r * 2);
        }

        g.dispose();
        return image;
    }

    private Color softColor(Random random) {
        float hue = random.nextFloat();
        // Any hue is possible, but saturation is 0.18 to 0.38 and brightness 0.86 to 1.0, so every
        // colour is pale.
        return Color.getHSBColor(hue, 0.18f + random.nextFloat() * 0.2f, 0.86f + random.nextFloat() * 0.14f);
    }
}
