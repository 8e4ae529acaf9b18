package com.github.jaltabex.spring.boot.mybatisplus.tenant;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from carp.mybatis-plus.tenant.*. One tenant ID yields =, several yield IN, and none adds
 * no condition.
 */
@Data
@ConfigurationProperties(prefix = "carp.mybatis-plus.tenant")
public class MybatisPlusTenantProperties {

    /**
     * 是否开启, 默认关闭
     */
    private Boolean enable = false;

    /**
     * 租户列名称, 默认: tenant_id
     */
    private String tenantIdColumn = "tenant_id";

    /**
     * 需要处按租户隔离的表格名称
     */
    private String[] tables;
    /**
     * 租户ID配置, 数组类型, 如果只有一个, 那么会使用 =, 如果有多个, 那么会使用IN
     */
    private Long[] tenantIds;

}
