-- 数据库表结构（启动时执行，可重复执行）

CREATE TABLE IF NOT EXISTS blog_article (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    summary VARCHAR(1000),
    content LONGTEXT,
    cover_image VARCHAR(500),
    author_id BIGINT,
    author_name VARCHAR(100),
    category_id BIGINT,
    category_name VARCHAR(100),
    tag_ids VARCHAR(500),
    tag_names VARCHAR(1000),
    status INT DEFAULT 0,
    is_top TINYINT DEFAULT 0,
    is_featured TINYINT DEFAULT 0,
    view_count INT DEFAULT 0,
    like_count INT DEFAULT 0,
    collect_count INT DEFAULT 0,
    comment_count INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS blog_tag (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100),
    color VARCHAR(50),
    article_count INT DEFAULT 0,
    status INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS blog_comment (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    article_id BIGINT,
    article_title VARCHAR(255),
    user_id BIGINT,
    parent_id BIGINT DEFAULT 0,
    content TEXT,
    status INT DEFAULT 0,
    child_count INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cms_page (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    `key` VARCHAR(100),
    enabled INT DEFAULT 0,
    in_nav INT DEFAULT 0,
    nav_sort INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;


CREATE TABLE IF NOT EXISTS plugin_paypal_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    config_name VARCHAR(100),
    mode VARCHAR(20) DEFAULT 'sandbox',
    client_id VARCHAR(255),
    client_secret VARCHAR(255),
    currency VARCHAR(10) DEFAULT 'USD',
    enabled INT DEFAULT 1,
    sort_order INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_pay_pingpong (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    config_name VARCHAR(100),
    mode VARCHAR(20) DEFAULT 'sandbox',
    api_login_name VARCHAR(255),
    private_key TEXT,
    partner_id VARCHAR(100),
    currency VARCHAR(10) DEFAULT 'USD',
    enabled INT DEFAULT 1,
    sort_order INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;


CREATE TABLE IF NOT EXISTS blog_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(64),
    password VARCHAR(255),
    nickname VARCHAR(100),
    email VARCHAR(255),
    avatar VARCHAR(500),
    role VARCHAR(20) DEFAULT 'user',
    status INT DEFAULT 0,
    last_login_time DATETIME,
    article_count INT DEFAULT 0,
    comment_count INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_blog_user_username (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS site_article (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    article_key VARCHAR(100),
    title VARCHAR(255),
    content LONGTEXT,
    enabled INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS leaveword (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100),
    phone VARCHAR(50),
    email VARCHAR(255),
    industry VARCHAR(100),
    message TEXT,
    read_status INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cms_theme (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100),
    theme_key VARCHAR(100),
    description VARCHAR(500),
    version VARCHAR(50),
    config TEXT,
    enabled TINYINT DEFAULT 0,
    is_active TINYINT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_theme_key (theme_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cms_nav (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100),
    url VARCHAR(500),
    theme VARCHAR(100),
    sort_order INT DEFAULT 0,
    status TINYINT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_theme (theme)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_module (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100),
    module_key VARCHAR(50),
    enabled TINYINT DEFAULT 0,
    description VARCHAR(500),
    cover_image VARCHAR(500),
    sort_order INT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS friend_link (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100),
    url VARCHAR(500),
    logo VARCHAR(500),
    description VARCHAR(500),
    sort_order INT DEFAULT 0,
    enabled TINYINT DEFAULT 1,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS banned_ip (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(64),
    remark VARCHAR(500),
    source VARCHAR(20) DEFAULT 'manual',
    enabled TINYINT DEFAULT 1,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_ip (ip)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sensitive_word (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    word VARCHAR(255),
    category VARCHAR(50),
    enabled TINYINT DEFAULT 1,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_word (word)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_plugin (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100),
    plugin_key VARCHAR(100),
    description VARCHAR(500),
    version VARCHAR(50),
    enabled TINYINT DEFAULT 0,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS database_backup (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    file_name VARCHAR(255),
    file_path VARCHAR(1000),
    file_size BIGINT,
    status VARCHAR(20) DEFAULT 'pending',
    error_message TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_operation_log (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    `module`      VARCHAR(100),
    `action`      VARCHAR(50),
    business_id   BIGINT,
    business_name VARCHAR(255),
    content       TEXT,
    user_id       BIGINT,
    ip            VARCHAR(64),
    create_time   DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time   DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by     BIGINT,
    update_by     BIGINT,
    deleted       TINYINT NOT NULL DEFAULT 0,
    KEY idx_sys_operation_log_module (`module`),
    KEY idx_sys_operation_log_user_id (user_id),
    KEY idx_sys_operation_log_create_time (create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    username    VARCHAR(64) ,
    password    VARCHAR(255),
    real_name   VARCHAR(64),
    phone       VARCHAR(32),
    `role`      VARCHAR(64)  DEFAULT 'sales',
    data_scope  VARCHAR(32)  DEFAULT 'self',
    status      TINYINT DEFAULT 1,
    dept_id     BIGINT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by   BIGINT,
    update_by   BIGINT,
    deleted     TINYINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_sys_user_username (username),
    KEY idx_sys_user_dept_id (dept_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_role (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    role_name   VARCHAR(64),
    role_code   VARCHAR(64),
    sort_order  INT DEFAULT 0,
    enabled     TINYINT DEFAULT 1,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by   BIGINT,
    update_by   BIGINT,
    deleted     TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_menu (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id   BIGINT DEFAULT 0,
    menu_name   VARCHAR(64),
    menu_type   VARCHAR(16),
    `path`      VARCHAR(255),
    icon        VARCHAR(128),
    sort_order  INT DEFAULT 0,
    enabled     TINYINT DEFAULT 1,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by   BIGINT,
    update_by   BIGINT,
    deleted     TINYINT NOT NULL DEFAULT 0,
    KEY idx_sys_menu_parent_id (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_dept (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id      BIGINT DEFAULT 0,
    name           VARCHAR(100),
    `sort`         INT DEFAULT 0,
    dept_path      VARCHAR(500),
    dept_path_name VARCHAR(1000),
    create_time    DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time    DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by      BIGINT,
    update_by      BIGINT,
    deleted        TINYINT NOT NULL DEFAULT 0,
    KEY idx_sys_dept_parent_id (parent_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user_role (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id     BIGINT NOT NULL,
    role_id     BIGINT NOT NULL,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by   BIGINT,
    update_by   BIGINT,
    deleted     TINYINT NOT NULL DEFAULT 0,
    KEY idx_sys_user_role_user_id (user_id),
    KEY idx_sys_user_role_role_id (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_role_menu (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    role_id     BIGINT NOT NULL,
    menu_id     BIGINT NOT NULL,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by   BIGINT,
    update_by   BIGINT,
    deleted     TINYINT NOT NULL DEFAULT 0,
    KEY idx_sys_role_menu_role_id (role_id),
    KEY idx_sys_role_menu_menu_id (menu_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS blog_category (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100),
    parent_id BIGINT DEFAULT 0,
    description VARCHAR(500),
    cover_image VARCHAR(500),
    sort_order INT DEFAULT 0,
    article_count INT DEFAULT 0,
    status INT DEFAULT 0,
    cat_alias VARCHAR(100),
    cat_type VARCHAR(20),
    out_url VARCHAR(500),
    is_show INT DEFAULT 1,
    template_list VARCHAR(100),
    template_detail VARCHAR(100),
    seo_title VARCHAR(255),
    seo_keywords VARCHAR(255),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS site_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    site_name VARCHAR(100),
    site_title VARCHAR(255),
    domain VARCHAR(255),
    contact_phone VARCHAR(50),
    wechat VARCHAR(100),
    email VARCHAR(255),
    qq VARCHAR(50),
    logo VARCHAR(500),
    icon VARCHAR(500),
    registration_enabled INT DEFAULT 1,
    admin_route VARCHAR(255),
    beian_no VARCHAR(100),
    gongan_beian_no VARCHAR(100),
    description VARCHAR(1000),
    admin_name VARCHAR(100),
    shop_enabled INT DEFAULT 1,
    media_wechat VARCHAR(500),
    media_douyin VARCHAR(500),
    media_xiaohongshu VARCHAR(500),
    lang VARCHAR(20),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS shop_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    shop_name VARCHAR(100),
    nav_name VARCHAR(100),
    independent INT DEFAULT 0,
    access_path VARCHAR(255),
    page_title VARCHAR(255),
    description VARCHAR(1000),
    status INT DEFAULT 1,
    pay_channels VARCHAR(255),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    create_by BIGINT,
    update_by BIGINT,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
