/*
 * Starts the Spring Boot backend, registers MyBatis mapper interfaces found in any mapper
 * subpackage under com.talvivo.blog, and turns on scheduled tasks.
 */
package com.talvivo.blog;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 博客后端启动类
 */
@SpringBootApplication
@MapperScan("com.talvivo.blog.**.mapper")
@EnableScheduling
public class BlogApplication {

    public static void main(String[] args) {
        SpringApplication.run(BlogApplication.class, args);
    }
}
