/*
 * Stores and maintains PingPong payment configuration rows, using the same list, page, create,
 * update, delete and toggle flow as the PayPal service with stricter field checks. No call goes to
 * PingPong itself. testConnection checks only the credential strings, and getActiveConfig returns
 * the first enabled row, or null when none is enabled.
 */
package com.talvivo.blog.plugins.service.impl;

import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.spring.service.impl.ServiceImpl;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.plugins.entity.PluginPingpongConfig;
import com.talvivo.blog.plugins.mapper.PluginPingpongConfigMapper;
import com.talvivo.blog.plugins.service.PluginPingpongService;

import io.micrometer.common.util.StringUtils;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * PingPong 支付配置 Service 实现
 */
@Service
public class PluginPingpongServiceImpl extends ServiceImpl<PluginPingpongConfigMapper, PluginPingpongConfig> implements PluginPingpongService {

    /**
     * Injected through the constructor, so the service cannot be built without a mapper.
     */
    private final PluginPingpongConfigMapper configMapper;

    public PluginPingpongServiceImpl(PluginPingpongConfigMapper configMapper) {
        this.configMapper = configMapper;
    }

    @Override
    public List<PluginPingpongConfig> listAll() {
        return configMapper.selectListByQuery(
                QueryWrapper.create()
                        .orderBy("sort_order", false)
                        .orderBy("id", true)
        );
    }

    @Override
    public PageResult<PluginPingpongConfig> getPage(Integer pageNum, Integer pageSize, String keyword) {
        int pn = (pageNum != null && pageNum >= 1) ? pageNum : 1;
        int ps = (pageSize != null && pageSize >= 1) ? pageSize : 10;
        QueryWrapper query = new QueryWrapper();
        // Paging hides rows with deleted=1, while listAll returns them, and both sort by
        // sort_order descending.
        query.eq("deleted", 0);
        query.like("config_name", keyword, StringUtils::isNotBlank);
        query.orderBy("sort_order", false);
        query.orderBy("id", false);
        Page<PluginPingpongConfig> pageList = configMapper.paginate(pn, ps, query);
        return new PageResult<>(pageList.getRecords(), (int) pageList.getTotalRow(), pn, ps);
    }

    @Override
    public PluginPingpongConfig getDetail(Long id) {
        PluginPingpongConfig config = configMapper.selectOneById(id);
        if (config == null) {
            throw new BizException("PingPong配置不存在");
        }
        return config;
    }

    @Override
    public PluginPingpongConfig create(PluginPingpongConfig config, Long userId) {
        validate(config);
        if (config.getEnabled() == null) config.setEnabled(1);
        // Defaults fill only null fields: a new row is enabled with sort order 0 unless the caller
        // says otherwise.
        if (config.getSortOrder() == null) config.setSortOrder(0);
        LocalDateTime now = LocalDateTime.now();
        config.setCreateTime(now);
        config.setUpdateTime(now);
        config.setCreateBy(userId);
        config.setUpdateBy(userId);
        configMapper.insert(config);
        return config;
    }

    @Override
    public void update(PluginPingpongConfig config, Long userId) {
        // Existence is checked before validate, so an unknown id reports "not found" rather than a
        // field error.
        PluginPingpongConfig exist = configMapper.selectOneById(config.getId());
        if (exist == null) {
            throw new BizException("PingPong配置不存在");
        }
        validate(config);
        config.setUpdateTime(LocalDateTime.now());
        config.setUpdateBy(userId);
        configMapper.update(config);
    }

    @Override
    public void delete(Long id) {
        PluginPingpongConfig exist = configMapper.selectOneById(id);
        if (exist == null) {
            throw new BizException("PingPong配置不存在");
        }
        configMapper.deleteById(id);
    }

    @Override
    public void toggleEnabled(Long id, Integer enabled) {
        PluginPingpongConfig config = configMapper.selectOneById(id);
        if (config == null) {
            throw new BizException("PingPong配置不存在");
        }
        config.setEnabled(enabled);
        config.setUpdateTime(LocalDateTime.now());
        configMapper.update(config);
    }

    @Override
    public PluginPingpongConfig getActiveConfig() {
        List<PluginPingpongConfig> list = configMapper.selectEnabled();
        // Returns null instead of throwing when nothing is enabled, so callers must check the
        // result.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Examples: login and key set, sandbox false and partnerId null gives true; the same with
     * sandbox true and partnerId "" gives false; a blank login gives false whatever the other
     * arguments are.
     */
    @Override
    public boolean testConnection(String apiLoginName, String privateKey, String partnerId, boolean sandbox) {
        // 仅校验凭证非空，不发起实际请求
        if (StrUtil.isBlank(apiLoginName) || StrUtil.isBlank(privateKey)) {
            return false;
        }
        // 沙箱模式下还要求 partnerId 非空
        return StrUtil.isNotBlank(partnerId) || !sandbox;
    }

    private void validate(PluginPingpongConfig config) {
        if (StrUtil.isBlank(config.getConfigName())) {
            throw new BizException("配置名称不能为空");
        }
        // Mode is matched case-sensitively against "sandbox" and "live" only.
        if (StrUtil.isBlank(config.getMode()) || (!"sandbox".equals(config.getMode()) && !"live".equals(config.getMode()))) {
            throw new BizException("PingPong模式必须为 sandbox 或 live");
        }
        // Unlike the PayPal config, the login name and private key are required when saving, so a
        // stored row always carries credentials.
        if (StrUtil.isBlank(config.getApiLoginName())) {
            throw new BizException("API登录邮箱不能为空");
        }
        if (StrUtil.isBlank(config.getPrivateKey())) {
            throw new BizException("RSA私钥不能为空");
        }
        if (StrUtil.isBlank(config.getCurrency())) {
            throw new BizException("货币代码不能为空");
        }
    }
}
