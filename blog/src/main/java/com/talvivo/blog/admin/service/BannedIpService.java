/*
 * Keeps an IP blacklist in the database and mirrors the IPs of enabled rows (enabled = 1) into an
 * immutable in-memory set. Every write path (create, update, delete, toggle, auto-ban) ends by
 * calling refreshCache(), which swaps in a freshly loaded set. isBanned() reads that set without
 * touching the database. autoBan() is the entry point for automatic bans and never propagates its
 * own failures to the caller.
 */
package com.talvivo.blog.admin.service;

import com.mybatisflex.core.query.QueryWrapper;
import java.util.function.Consumer;
import com.talvivo.blog.admin.entity.BannedIp;
import com.talvivo.blog.admin.mapper.BannedIpMapper;
import com.talvivo.blog.common.exception.BizException;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 恶意IP黑名单管理 Service
 * <p>
 * 提供恶意IP的CRUD管理及自动拉黑能力，并通过 {@link #isBanned(String)} 供拦截方判断IP是否被拉黑。
 * <p>
 * 为避免每次请求都查库，使用 {@link #bannedIps} 内存缓存，
 * 仅在增删改操作后调用 {@link #refreshCache()} 刷新，热校验路径为纯内存集合查询。
 * </p>
 *
 * @see com.talvivo.blog.admin.entity.BannedIp 恶意IP实体
 * @see BannedIpMapper 恶意IP Mapper
 */
@Service
public class BannedIpService {

    private static final Logger log = LoggerFactory.getLogger(BannedIpService.class);

    @Autowired
    private BannedIpMapper bannedIpMapper;

    /**
     * IP 内存缓存集合
     * <p>
     * 在应用启动时通过 {@link #init()} 填充，后续拉黑/解封操作通过
     * {@link #refreshCache()} 刷新。使用 volatile 保证多线程可见性，
     * 热校验路径为纯内存集合查询。
     * </p>
     */
    private volatile Set<String> bannedIps = Collections.emptySet();

    /**
     * 服务启动时初始化：从数据库加载生效中的恶意IP到内存缓存
     */
    @PostConstruct
    public void init() {
        // refreshCache() catches its own exceptions, so a database failure here lets startup
        // continue with an empty blacklist.
        refreshCache();
    }

    /**
     * 从数据库刷新 IP 缓存（仅加载生效中的记录）
     * <p>
     * 拉黑、解封、新增、删除操作后调用，确保缓存与数据库一致。
     * </p>
     */
    public synchronized void refreshCache() {
        // synchronized serializes concurrent refreshes. Readers are not locked; they see either
        // the old set or the new one through the volatile reference, never a half-built set.
        try {
            QueryWrapper query = new QueryWrapper();
            // Only rows with enabled = 1 are loaded. Unbanned rows stay in the table but are left
            // out of the set.
            query.eq(BannedIp::getEnabled, 1);
            List<BannedIp> list = bannedIpMapper.selectListByQuery(query);
            // Duplicate IPs collapse into one entry. A null IP would make toUnmodifiableSet throw,
            // and that exception is caught below.
            this.bannedIps = CollectionUtils.isEmpty(list)
                    ? Collections.emptySet()
                    : list.stream().map(BannedIp::getIp).collect(Collectors.toUnmodifiableSet());
            log.debug("恶意IP黑名单已刷新，当前共 {} 条", this.bannedIps.size());
        } catch (Exception e) {
            // On failure, the previous set stays in place, so checks keep using the last loaded
            // blacklist.
            log.error("刷新恶意IP黑名单失败: {}", e.getMessage(), e);
        }
    }

    /**
     * 检查指定IP是否在黑名单中（走内存缓存）
     *
     * @param ip 客户端IP
     * @return true 表示该IP在黑名单中
     */
    public boolean isBanned(String ip) {
        if (ip == null) return false;
        return bannedIps.contains(ip);
    }

    /**
     * 查询恶意IP列表（按创建时间倒序）
     *
     * @param keyword 搜索关键字（匹配IP或备注）
     * @return 恶意IP列表
     */
    public List<BannedIp> list(String keyword) {
        QueryWrapper query = QueryWrapper.create().select().from(BannedIp.class);
        if (keyword != null && !keyword.isBlank()) {
            // The lambda groups the two LIKE conditions, so the keyword may match either the IP or
            // the remark. The casts pick the Consumer overloads of and/or.
            query.and((Consumer<QueryWrapper>) qw -> qw
                    .like(BannedIp::getIp, keyword).or((Consumer<QueryWrapper>) qw2 -> qw2
                    .like(BannedIp::getRemark, keyword)));
        }
        // false requests descending order, so the newest records come first.
        query.orderBy(BannedIp::getCreateTime, false);
        return bannedIpMapper.selectListByQuery(query);
    }

    /**
     * 获取恶意IP详情
     */
    public BannedIp getDetail(Long id) {
        BannedIp bannedIp = bannedIpMapper.selectOneById(id);
        if (bannedIp == null) {
            throw new BizException("记录不存在");
        }
        return bannedIp;
    }

    /**
     * 新增恶意IP
     *
     * @throws BizException IP 格式非法或已存在
     */
    public BannedIp create(BannedIp bannedIp) {
        validateIp(bannedIp.getIp());

        // 检查是否已经存在
        QueryWrapper query = QueryWrapper.create().select().from(BannedIp.class)
                .eq(BannedIp::getIp, bannedIp.getIp());
        // The duplicate check covers all rows, enabled or not. An unbanned IP must be re-enabled
        // with toggleEnabled rather than added again.
        if (bannedIpMapper.selectOneByQuery(query) != null) {
            throw new BizException("该IP已在黑名单中");
        }

        if (bannedIp.getEnabled() == null) {
            bannedIp.setEnabled(1);
        }
        if (bannedIp.getSource() == null || bannedIp.getSource().isBlank()) {
            bannedIp.setSource("manual");
        }
        bannedIp.setCreateTime(LocalDateTime.now());
        bannedIp.setUpdateTime(LocalDateTime.now());
        bannedIpMapper.insert(bannedIp);
        // The refresh makes the new ban take effect immediately for isBanned().
        refreshCache();
        return bannedIp;
    }

    /**
     * 更新恶意IP
     */
    public void update(BannedIp bannedIp) {
        BannedIp exist = bannedIpMapper.selectOneById(bannedIp.getId());
        if (exist == null) {
            throw new BizException("记录不存在");
        }
        // The IP is validated only when one is supplied. A null or blank IP skips both validation
        // and the duplicate check.
        if (bannedIp.getIp() != null && !bannedIp.getIp().isBlank()) {
            validateIp(bannedIp.getIp());
            // IP变化时检查是否重复
            if (!bannedIp.getIp().equals(exist.getIp())) {
                QueryWrapper query = QueryWrapper.create().select().from(BannedIp.class)
                        .eq(BannedIp::getIp, bannedIp.getIp());
                if (bannedIpMapper.selectOneByQuery(query) != null) {
                    throw new BizException("该IP已在黑名单中");
                }
            }
        }
        bannedIp.setUpdateTime(LocalDateTime.now());
        bannedIpMapper.update(bannedIp);
        refreshCache();
    }

    /**
     * 删除恶意IP
     */
    public void delete(Long id) {
        BannedIp exist = bannedIpMapper.selectOneById(id);
        if (exist == null) {
            throw new BizException("记录不存在");
        }
        bannedIpMapper.deleteById(id);
        refreshCache();
    }

    /**
     * 切换拉黑/解封状态
     *
     * @param id      记录 ID
     * @param enabled 1-生效 0-已解封
     */
    public void toggleEnabled(Long id, Integer enabled) {
        BannedIp exist = bannedIpMapper.selectOneById(id);
        if (exist == null) {
            throw new BizException("记录不存在");
        }
        // Any value other than 1, such as 0 or 2, leaves the IP out of the refreshed set and
        // therefore unbanned.
        exist.setEnabled(enabled);
        exist.setUpdateTime(LocalDateTime.now());
        bannedIpMapper.update(exist);
        refreshCache();
    }

    /**
     * 自动拉黑IP（登录失败次数过多时调用）
     * <p>
     * 如果IP已在黑名单中且处于生效状态，则静默跳过。
     * </p>
     *
     * @param ip      客户端IP
     * @param remark  拉黑原因备注
     */
    public void autoBan(String ip, String remark) {
        // Null or blank IPs are ignored without logging.
        if (ip == null || ip.isBlank()) return;
        try {
            // 检查是否已经存在
            QueryWrapper query = QueryWrapper.create().select().from(BannedIp.class)
                    .eq(BannedIp::getIp, ip);
            BannedIp exist = bannedIpMapper.selectOneByQuery(query);
            if (exist != null) {
                // A previously unbanned record is re-enabled with the new remark. Its source and
                // creation time are kept.
                if (exist.getEnabled() != 1) {
                    exist.setEnabled(1);
                    exist.setRemark(remark);
                    exist.setUpdateTime(LocalDateTime.now());
                    bannedIpMapper.update(exist);
                    refreshCache();
                }
                // An IP that is already actively banned causes no write and no refresh, and its
                // remark is not updated.
                return;
            }

            BannedIp bannedIp = new BannedIp();
            bannedIp.setIp(ip);
            bannedIp.setRemark(remark);
            // "auto" separates these rows from create(), which defaults the source to "manual".
            bannedIp.setSource("auto");
            bannedIp.setEnabled(1);
            bannedIp.setCreateTime(LocalDateTime.now());
            bannedIp.setUpdateTime(LocalDateTime.now());
            bannedIpMapper.insert(bannedIp);
            refreshCache();
            log.warn("IP {} 因登录失败次数过多已被自动拉黑", ip);
        } catch (Exception e) {
            // 自动拉黑失败不向调用方抛出，仅记录日志
            log.error("自动拉黑IP {} 失败: {}", ip, e.getMessage(), e);
        }
    }

    // ── 辅助 ──

    private void validateIp(String ip) {
        if (ip == null || ip.isBlank()) {
            throw new BizException("IP不能为空");
        }
        // IPv4
        if (!ip.matches("^(\\d{1,3}\\.){3}\\d{1,3}$")) {
            // IPv6
            if (!ip.matches("^[0-9a-fA-F:]+$")) {
                throw new BizException("IP格式不正确");
            }
        }
        // IPv4 范围校验
        if (ip.contains(".")) {
            String[] parts = ip.split("\\.");
            for (String part : parts) {
                int num = Integer.parseInt(part);
                if (num > 255) {
                    throw new BizException("IP格式不正确");
                }
            }
        }
    }
}
