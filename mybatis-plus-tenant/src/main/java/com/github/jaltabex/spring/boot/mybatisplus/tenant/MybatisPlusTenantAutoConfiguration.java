/*
 * Builds the MyBatis-Plus pagination interceptor. When the bound tenant properties have enable set
 * to true, it also attaches a tenant SQL parser. That parser's handler reads the same properties
 * object on every call, so the values in that bean at query time decide the result. The handler
 * turns the configured IDs into a condition, names the tenant column, and decides for each table
 * whether the condition applies.
 */
package com.github.jaltabex.spring.boot.mybatisplus.tenant;

import com.baomidou.mybatisplus.core.parser.ISqlParser;
import com.baomidou.mybatisplus.extension.plugins.PaginationInterceptor;
import com.baomidou.mybatisplus.extension.plugins.tenant.TenantHandler;
import com.baomidou.mybatisplus.extension.plugins.tenant.TenantSqlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.schema.Column;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MybatisPlusTenantProperties.class)
public class MybatisPlusTenantAutoConfiguration {

    @Resource
    private MybatisPlusTenantProperties properties;

    @Bean
    @ConditionalOnMissingBean(PaginationInterceptor.class)
    public PaginationInterceptor paginationInterceptor() {
        PaginationInterceptor paginationInterceptor = new PaginationInterceptor();
        // A missing properties bean or a null enable flag both count as disabled, and the
        // interceptor is then returned with no SQL parsers.
        Boolean enable = Optional.ofNullable(properties)
                .map(MybatisPlusTenantProperties::getEnable)
                .orElse(false);
        if (Boolean.TRUE.equals(enable)) {
            List<ISqlParser> sqlParserList = new ArrayList<>();
            // The parser and its handler come from plain private calls, not beans, so each
            // interceptor built here gets its own pair.
            sqlParserList.add(mybatisPlusTenantParser());
            paginationInterceptor.setSqlParserList(sqlParserList);
        }

        return paginationInterceptor;
    }


    private TenantSqlParser mybatisPlusTenantParser() {
        TenantSqlParser tenantSqlParser = new MybatisPlusTenantParser();
        tenantSqlParser.setTenantHandler(tenantHandler());
        return tenantSqlParser;
    }

    private TenantHandler tenantHandler() {
        return new TenantHandler() {

            @Override
            public Expression getTenantId() {
                // No IDs gives null, which the parser takes as "add no condition". For example,
                // {7} yields the value 7, used as tenant_id = 7, while {1, 2} yields tenant_id IN
                // (1, 2).
                Long[] tenantIds = Optional.ofNullable(properties)
                        .map(MybatisPlusTenantProperties::getTenantIds)
                        .orElse(new Long[0]);
                if (tenantIds.length == 1) {
                    Long tenantId = Optional.ofNullable(tenantIds[0])
                            .orElseThrow(() -> new IllegalArgumentException("租户ID不能为空, 必须是个有效的Long型"));
                    return new LongValue(tenantId);
                } else if (tenantIds.length > 1) {
                    InExpression inExpression = new InExpression();
                    // The IN expression carries its own column, while in the single-value case the
                    // parser supplies it.
                    inExpression.setLeftExpression(new Column(getTenantIdColumn()));

                    ExpressionList itemsList = new ExpressionList();
                    List<Expression> inValues = new ArrayList<>(tenantIds.length);
                    for (Long tenantId : tenantIds) {
                        // One null entry fails the whole list instead of being skipped.
                        if (tenantId == null) {
                            throw new IllegalArgumentException("租户ID不能为空, 必须是个有效的Long型");
                        }

                        inValues.add(new LongValue(tenantId));
                    }
                    itemsList.setExpressions(inValues);
                    inExpression.setRightItemsList(itemsList);
                    return inExpression;
                }
                return null;
            }

            @Override
            public String getTenantIdColumn() {
                // A blank name fails here; the properties default it to tenant_id.
                return Optional.ofNullable(properties)
                        .map(MybatisPlusTenantProperties::getTenantIdColumn)
                        .filter(StringUtils::isNotBlank)
                        .orElseThrow(() -> new IllegalArgumentException("租户ID列名称不能为空"));
            }

            @Override
            public boolean doTableFilter(String tableName) {
                // True means the table is skipped and false means the tenant condition is added,
                // so a blank name is always skipped.
                if (StringUtils.isBlank(tableName)) {
                    return true;
                }
                String[] tables = Optional.ofNullable(properties)
                        .map(MybatisPlusTenantProperties::getTables)
                        .orElse(new String[0]);
                // With no tables configured, every named table gets the condition.
                if (tables.length == 0) {
                    return false;
                }

                for (String tb : tables) {
                    if (StringUtils.isBlank(tb)) {
                        continue;
                    }
                    // Backticks and outer spaces are removed from both names, which are then
                    // compared ignoring case, so `Orders` matches a configured orders. Listed
                    // tables get the condition and any other table is skipped.
                    String processConfigTable = tb.replaceAll("`", "").trim();
                    String processCurTable = tableName.replaceAll("`", "").trim();
                    if (processConfigTable.equalsIgnoreCase(processCurTable)) {
                        return false;
                    }
                }

                return true;
            }
        };
    }

}
