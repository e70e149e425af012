-- 初始数据（启动时执行，可重复执行）

-- 初始管理员账号：admin / admin123（密码为 MD5 摘要，登录后请修改）
INSERT IGNORE INTO blog_user (id, username, password, nickname, email, role, status)
VALUES (1, 'admin', '0192023a7bbd73250516f069df18b500', '管理员', 'admin@localhost', 'admin', 0);

-- 超级管理员角色（id 1 受保护，不可删除或禁用）
INSERT IGNORE INTO sys_role (id, role_name, role_code, sort_order, enabled)
VALUES (1, '超级管理员', 'super_admin', 0, 1);

-- 默认主题（theme_key 为 default：不可删除或禁用，生效主题被禁用时回退到它）
INSERT IGNORE INTO cms_theme (id, name, theme_key, description, version, enabled, is_active)
VALUES (1, '默认主题', 'default', '系统默认主题', '1.0.0', 1, 1);
