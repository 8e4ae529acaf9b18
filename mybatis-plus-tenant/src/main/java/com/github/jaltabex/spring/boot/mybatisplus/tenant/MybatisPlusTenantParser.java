/*
 * Changes how the MyBatis-Plus tenant parser builds the tenant condition and where it puts it.
 * builderExpression gets the handler's expression, turns it into a condition and ANDs it onto an
 * existing WHERE. Along the way it descends into sub-queries it finds there. processPlainSelect
 * does this for an unfiltered FROM table, then hands the joins to the inherited routines.
 */
package com.github.jaltabex.spring.boot.mybatisplus.tenant;

import com.baomidou.mybatisplus.extension.plugins.tenant.TenantSqlParser;

import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.SupportsOldOracleJoinSyntax;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SubSelect;

public class MybatisPlusTenantParser extends TenantSqlParser {

    /**
     * The expression is returned unchanged, so a ready-made condition such as the handler's IN
     * list keeps an unqualified column even when the table has an alias.
     */
    protected Expression processTableAlias(Expression expression, Table table) {
        // 不添加别名
        return expression;
    }

    protected Expression builderExpression(Expression currentExpression, Table table) {
        // 获取租户 ID
        Expression tenantExpression = this.getTenantHandler().getTenantId();

        // With no tenant expression the existing condition is returned as it is, so a WHERE or a
        // JOIN's ON stays unchanged.
        if (tenantExpression == null) {
            return currentExpression;
        }

        // 构造相等比较表达式
        Expression condition;
        // A plain value such as LongValue is compared with the table's tenant column. An
        // expression implementing SupportsOldOracleJoinSyntax, which includes InExpression, is
        // used as the whole condition.
        if (!(tenantExpression instanceof SupportsOldOracleJoinSyntax)) {
            condition = new EqualsTo();
            ((EqualsTo) condition).setLeftExpression(this.getAliasColumn(table));
            ((EqualsTo) condition).setRightExpression(tenantExpression);
        } else {
            condition = this.processTableAlias(tenantExpression, table);
        }
        if (currentExpression == null) {
            return condition;
        }
        if (currentExpression instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) currentExpression;
            if (binaryExpression.getLeftExpression() instanceof FromItem) {
                processFromItem((FromItem) binaryExpression.getLeftExpression());
            }
            if (binaryExpression.getRightExpression() instanceof FromItem) {
                processFromItem((FromItem) binaryExpression.getRightExpression());
            }
        } else if (currentExpression instanceof InExpression) {
            InExpression inExp = (InExpression) currentExpression;
            ItemsList rightItems = inExp.getRightItemsList();
            // A sub-query in an IN list, such as id IN (SELECT ...), gets the tenant condition
            // inside it too.
            if (rightItems instanceof SubSelect) {
                processSelectBody(((SubSelect) rightItems).getSelectBody());
            }
        }

        // The parentheses keep the check over the whole OR. For example, a = 1 OR b = 2 becomes (a
        // = 1 OR b = 2) AND tenant_id = 7. Without them AND binds tighter, and only b = 2 would be
        // restricted.
        if (currentExpression instanceof OrExpression) {
            return new AndExpression(new Parenthesis(currentExpression), condition);
        } else {
            return new AndExpression(currentExpression, condition);
        }
    }

    protected void processPlainSelect(PlainSelect plainSelect, boolean addColumn) {
        FromItem fromItem = plainSelect.getFromItem();
        if (fromItem instanceof Table) {
            Table fromTable = (Table) fromItem;
            // When doTableFilter returns true the table is skipped and its WHERE is left as it
            // was.
            if (!this.getTenantHandler().doTableFilter(fromTable.getName())) {
                Expression expression = builderExpression(plainSelect.getWhere(), fromTable);
                if (expression != null) {
                    plainSelect.setWhere(expression);
                    if (addColumn) {
                        // The bare tenant column name is appended to the select list, unqualified
                        // like the condition.
                        plainSelect.getSelectItems().add(new SelectExpressionItem(new Column(getTenantHandler().getTenantIdColumn())));
                    }
                }
            }
        } else {
            // A FROM that is not a table, such as a sub-select, goes to the inherited handling.
            processFromItem(fromItem);
        }
        List<Join> joins = plainSelect.getJoins();
        if (joins != null && joins.size() > 0) {
            // processJoin runs first, then the join's right-hand item goes through
            // processFromItem, so a joined sub-select is reached too.
            joins.forEach(j -> {
                processJoin(j);
                processFromItem(j.getRightItem());
            });
        }
    }
}
