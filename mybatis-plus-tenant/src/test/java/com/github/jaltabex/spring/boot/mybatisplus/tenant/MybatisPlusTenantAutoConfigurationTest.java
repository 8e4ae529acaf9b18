/*
 * Checks what MybatisPlusTenantAutoConfiguration builds under different carp.mybatis-plus.tenant
 * properties. Each check runs SQL through the first parser of the PaginationInterceptor that the
 * configuration registers and compares the rewritten text. The cases cover one tenant id (an
 * equality), several ids (an IN), no ids (SQL unchanged), a table allow-list and an interceptor
 * supplied by the application. Invalid settings do not stop startup; they fail only when a
 * statement is parsed.
 */
package com.github.jaltabex.spring.boot.mybatisplus.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.parser.ISqlParser;
import com.baomidou.mybatisplus.extension.plugins.PaginationInterceptor;

import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class MybatisPlusTenantAutoConfigurationTest {

    /**
     * A left join, used to show where the condition lands on each side.
     */
    private static final String JOIN = "select a.* from a left join b on a.id = b.aid";

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(MybatisPlusTenantAutoConfiguration.class));

    /** Runs the check with the parser of the interceptor that the auto-configuration built. */
    private void withParser(Consumer<Function<String, String>> check, String... properties) {
        // Each run turns the feature on first; the caller's properties are applied after that and
        // can add ids, tables or a column override.
        runner.withPropertyValues("carp.mybatis-plus.tenant.enable=true")
                .withPropertyValues(properties)
                .run(context -> {
                    // Takes the tenant parser to be the first entry in the list.
                    ISqlParser parser = context.getBean(PaginationInterceptor.class).getSqlParserList().get(0);
                    // The MetaObject is null because these checks only read the rewritten SQL
                    // text.
                    check.accept(sql -> parser.parser(null, sql).getSql());
                });
    }

    @Test
    void defaultGivesInterceptorWithoutTenantParser() {
        // Without enable=true the interceptor is still created, but its parser list is null.
        runner.run(context -> assertThat(context.getBean(PaginationInterceptor.class).getSqlParserList()).isNull());
    }

    @Test
    void oneTenantIdAddsEquals() {
        withParser(parse -> {
            // The default column is tenant_id qualified by the table name, and keywords come back
            // upper-cased.
            assertThat(parse.apply("select * from item")).isEqualTo("SELECT * FROM item WHERE item.tenant_id = 7");
            // The OR is bracketed so that the tenant condition applies to the whole of it.
            assertThat(parse.apply("select * from item where a = 1 or b = 2"))
                    .isEqualTo("SELECT * FROM item WHERE (a = 1 OR b = 2) AND item.tenant_id = 7");
            // The subquery's table gets its own condition as well.
            assertThat(parse.apply("select * from item where id in (select item_id from stock)"))
                    .isEqualTo("SELECT * FROM item WHERE id IN (SELECT item_id FROM stock WHERE stock.tenant_id = 7)"
                            + " AND item.tenant_id = 7");
            // The joined table's condition goes into ON, which keeps unmatched rows of a, and the
            // driving table's condition goes into WHERE.
            assertThat(parse.apply(JOIN))
                    .isEqualTo("SELECT a.* FROM a LEFT JOIN b ON a.id = b.aid AND b.tenant_id = 7 WHERE a.tenant_id = 7");
            // For UPDATE the tenant condition comes first in WHERE.
            assertThat(parse.apply("update item set name = 'x' where id = 1"))
                    .isEqualTo("UPDATE item SET name = 'x' WHERE item.tenant_id = 7 AND id = 1");
        }, "carp.mybatis-plus.tenant.tenant-ids=7");
    }

    @Test
    void severalTenantIdsAddIn() {
        // With two ids the column is left unqualified and the predicate becomes IN.
        withParser(parse -> assertThat(parse.apply("select * from item where id = 1"))
                .isEqualTo("SELECT * FROM item WHERE id = 1 AND tenant_id IN (7, 8)"),
                "carp.mybatis-plus.tenant.tenant-ids=7,8");
    }

    @Test
    void noTenantIdsLeaveSqlAsItIs() {
        withParser(parse -> {
            // Without a tenant-ids property the statement is only normalized, not filtered.
            assertThat(parse.apply("select * from item where id = 1")).isEqualTo("SELECT * FROM item WHERE id = 1");
            assertThat(parse.apply(JOIN)).isEqualTo("SELECT a.* FROM a LEFT JOIN b ON a.id = b.aid");
        });
    }

    @Test
    void onlyListedTablesGetTheCondition() {
        withParser(parse -> {
            // Backquoted names still match the list, and matching ignores case: Item matches item.
            assertThat(parse.apply("select * from `item`")).isEqualTo("SELECT * FROM `item` WHERE `item`.tenant_id = 7");
            // stock is not listed, so it is left alone.
            assertThat(parse.apply("select * from stock")).isEqualTo("SELECT * FROM stock");
        }, "carp.mybatis-plus.tenant.tenant-ids=7", "carp.mybatis-plus.tenant.tables=Item");
    }

    @Test
    void applicationInterceptorWins() {
        PaginationInterceptor own = new PaginationInterceptor();
        runner.withPropertyValues("carp.mybatis-plus.tenant.enable=true", "carp.mybatis-plus.tenant.tenant-ids=7")
                .withBean(PaginationInterceptor.class, () -> own)
                .run(context -> {
                    // An application bean takes the place of the auto-configured one, and the
                    // tenant parser is not added to it.
                    assertThat(context.getBean(PaginationInterceptor.class)).isSameAs(own);
                    assertThat(own.getSqlParserList()).isNull();
                });
    }

    @Test
    void blankColumnOrNullIdFails() {
        // A blank column name is rejected only when a statement is parsed.
        withParser(parse -> assertThatThrownBy(() -> parse.apply("select * from item"))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("租户ID列名称不能为空"),
                "carp.mybatis-plus.tenant.tenant-ids=7", "carp.mybatis-plus.tenant.tenant-id-column= ");
        // A trailing comma leaves an empty id entry, which is rejected.
        withParser(parse -> assertThatThrownBy(() -> parse.apply("select * from item"))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("租户ID不能为空, 必须是个有效的Long型"),
                "carp.mybatis-plus.tenant.tenant-ids=7,");
    }
}
