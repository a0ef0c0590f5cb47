/*
 * Builds and runs one native SQL query that turns each device's attribute-value rows into one
 * column per requested attribute, then returns the rows with their columns in the order the caller
 * asked for. A caller creates it with an EntityManager and an optional time range, adds selected
 * attributes, sort orders and a Filter tree, and then calls query(). toColumnExpression turns each
 * attribute into a cached SqlColumnExpression. The cache map is shared with FilterQueryGenerator,
 * so filter-only attributes also become columns. query() nests SQLBuffer layers (grouped inner
 * query, optional wrappers, optional Device join), binds their positional parameters in text order
 * and reorders the result columns.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.util.ReflectionUtils;

import unnamed.Messages;

/**
 * 用于根据属性进行批量查询的sqlbuilder，应对根据条件动态生成列和表达式的复杂查询
 */
public class DeviceAttributeQuery {
    /**
     * Used to log how long the query took and any failure while post-processing a column value.
     */
    private static LogProvider log = Logging.getLogProvider(DeviceAttributeQuery.class);

    protected static final String EMPTY = "";
    private final EntityManager entityManager;
    /**
     * The order of this list sets the column order of the returned rows. When the list is empty,
     * query() returns whole Device entities instead of columns.
     */
    private List<AttributeDescriptor> selectedAttributes = new ArrayList<>();
    /**
     * Both bounds must be set for the time-range join condition. They also decide the aggregate
     * used for uptime-aggregate attributes.
     */
    private Date fromDate;
    private Date toDate;
    /**
     * When null, no filter conditions are written at all.
     */
    private Filter filter = null;
    /**
     * A LinkedHashMap, so ORDER BY terms follow the order of the first addOrder call for each
     * attribute. A repeated call changes only the direction and keeps the original position.
     */
    private Map<AttributeDescriptor, Boolean> sortDirections = new LinkedHashMap<>();

    /**
     * Pairs an attribute with the SQL that yields it and the alias it is selected under. Outer
     * query layers can reach the column only through that alias.
     */
    protected static class SqlColumnExpression {
        AttributeDescriptor attribute;
        String alias;
        String sqlExpression;

        SqlColumnExpression(AttributeDescriptor attribute, String sqlExpression, String alias) {
            this.attribute = attribute;
            this.sqlExpression = sqlExpression;
            this.alias = alias;
        }

        SqlColumnExpression() {
        }
    }

    /**
     * Memoised through exps: the first call builds and stores the expression, and later calls
     * return the same instance. Because FilterQueryGenerator calls this with the same map,
     * attributes that appear only in the filter are added to exps during generate() and then show
     * up in query()'s column split.
     */
    private SqlColumnExpression toColumnExpression(AttributeDescriptor attribute, Map<AttributeDescriptor, SqlColumnExpression> exps) {
        SqlColumnExpression ret = exps.get(attribute);

        if (ret != null)
            return ret;

        // The first template is the default. It is kept only for non-string uptime-aggregate
        // attributes while a bound is set. Example: with both dates set it stays; with both dates
        // null the AVG template replaces it; with just one date set it also stays.
        String expressionFormat = Messages.get("SUM(CASE WHEN v.device_attr_id = {0} THEN v.num_value END)");
        SqlColumnExpression columnExpression = new SqlColumnExpression();
        // Field properties are plain Device columns, selected under their own name as the alias.
        if (isFieldProperty(attribute)) {
            columnExpression.attribute = attribute;
            columnExpression.alias = attribute.getName();
            columnExpression.sqlExpression = attribute.getName();
            if ("".equals(columnExpression.sqlExpression)) {
                columnExpression.sqlExpression = "";
            } else if (DeviceAttributeDef.idAttribute.equals(attribute)) {
                columnExpression.sqlExpression = "d.device_id";
            } else if ("".equals(columnExpression.sqlExpression)) {
                columnExpression.sqlExpression = "";
            }
        } else {
            // Any attribute that is not a field property must be a DeviceAttribute; anything else
            // fails here with a ClassCastException.
            DeviceAttribute deviceAttribute = (DeviceAttribute) attribute;

            if (isVirtual(attribute)) {
                throw new UnsupportedOperationException(Messages.get(""));
            }

            // The alias is the looked-up prefix followed by the numeric id, so two attributes with
            // different ids never share an alias.
            columnExpression.alias = Messages.get("a") + deviceAttribute.getId();
            if (deviceAttribute.getDataType() == AttributeDescriptor.DeviceAttributeDataType.STRING) {
                expressionFormat = Messages.get("MAX(CASE WHEN v.device_attr_id = {0} THEN v.value END)");
            } else {
                // 有时间范围的 uptime 聚合属性沿用默认表达式
                if (!deviceAttribute.isUpTimeAgg() || (fromDate == null && toDate == null)) {
                    expressionFormat = Messages.get("AVG(CASE WHEN v.device_attr_id = {0} THEN v.num_value END)");
                }
            }
            // The id is passed as a String so MessageFormat inserts it verbatim. A numeric
            // argument would be locale-formatted, for example 1234 becoming "1,234", which is not
            // valid SQL.
            columnExpression.sqlExpression = MessageFormat.format(expressionFormat, String.valueOf(deviceAttribute.getId()));
            columnExpression.attribute = deviceAttribute;
        }
        exps.put(attribute, columnExpression);
        return columnExpression;
    }

    public DeviceAttributeQuery(EntityManager entityManager, Date fromDate, Date toDate) {
        this.entityManager = entityManager;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /**
     * Writes each column as expression, AS, alias, and records its attribute in
     * outSelectedAttributes at the same position, so index i there is result column i. The
     * separator restarts on every call, so callers joining two groups must add the comma between
     * them themselves.
     */
    private void appendColumns(List<SqlColumnExpression> columns,
                               SQLBuffer sqlBuffer, List<AttributeDescriptor> outSelectedAttributes) {
        String separator = "";
        for (SqlColumnExpression container : columns) {
            sqlBuffer.append(separator);
            if ("".equals(container.sqlExpression)) {
                sqlBuffer.append(Messages.get("") + container.sqlExpression + Messages.get("") + container.alias);
            } else {
                sqlBuffer.append(container.sqlExpression + Messages.get(" AS ") + container.alias);
            }
            outSelectedAttributes.add(container.attribute);
            separator = Messages.get(", ");
        }
    }

    public void addAttribute(AttributeDescriptor attribute) {
        selectedAttributes.add(attribute);
    }

    /**
     * Only Boolean.TRUE sorts ascending; false or null gives DESC.
     */
    public void addOrder(AttributeDescriptor attribute, Boolean ascent) {
        sortDirections.put(attribute, ascent);
    }

    private static boolean isFieldProperty(AttributeDescriptor attribute) {
        return AttributeDescriptor.DeviceAttributeCategory.FIELDPROPERTY == attribute.getCategory();
    }

    private static boolean isVirtual(AttributeDescriptor attribute) {
        return false;
    }

    /**
     * Runs in this order: collect attributes, build expressions, render the filter, split columns
     * by kind, then build the ORDER BY terms. It then wraps the layers from inside out, executes
     * the query and remaps the columns. The filter must be rendered before the split, because
     * rendering can add entries to exps.
     */
    public List<Object[]> query() {
        // 收集所有需要的列，包括selected和用于order的
        LinkedHashSet<AttributeDescriptor> allAttributes = new LinkedHashSet<>(selectedAttributes);
        // Sort attributes are added to the select list so ORDER BY can refer to their aliases.
        allAttributes.addAll(sortDirections.keySet());
        // 没有指定选择属性时，返回所有属性
        if (selectedAttributes.isEmpty()) {
            // Without a selection, only the id column is needed so that the outer Device join can
            // match rows against the subquery.
            allAttributes.add(DeviceAttributeDef.idAttribute);
        }

        Set<AttributeDescriptor> virtualAttributes = new HashSet<>(0);

        for (AttributeDescriptor attribute : allAttributes) {
            if (isVirtual(attribute)) {
                virtualAttributes.add(attribute);
            }
        }

        // A HashMap, so values() comes back in no fixed order. outSelectedAttributes and
        // columnIndexes later record the real column order instead.
        Map<AttributeDescriptor, SqlColumnExpression> exps = new HashMap<>();
        for (AttributeDescriptor attribute : allAttributes) {
            toColumnExpression(attribute, exps);
        }

        FilterQueryGenerator generator = null;

        // generate() fills the generator's own SQL text and parameters, and it decides whether the
        // filter goes in the inner WHERE or in an outer wrapper.
        if (filter != null) {
            generator = new FilterQueryGenerator(filter, exps);
            generator.generate();
        }

        List<SqlColumnExpression> fieldProperties = new ArrayList<>();
        List<SqlColumnExpression> directProperties = new ArrayList<>();
        List<SqlColumnExpression> virtualOrWrappedProperties = new ArrayList<>();
        List<String> orderExpressions = new ArrayList<>();
        List<String> groupBy = new ArrayList<>();

        // 收集所有需要在子查询中表达的列，逐一区分类型
        for (SqlColumnExpression container : exps.values()) {
            if (virtualAttributes.contains(container.attribute)) {
                virtualOrWrappedProperties.add(container);
            } else if (!isFieldProperty(container.attribute)) {
                directProperties.add(container);
            } else {
                // Field columns are raw Device columns next to aggregates, so each one selected
                // must also go into GROUP BY. Filter-only field columns are kept when the filter
                // is applied in an outer layer that refers to them by alias.
                if (allAttributes.contains(container.attribute)
                        || (generator != null && generator.hasVirtualFilter)) {
                    groupBy.add(container.sqlExpression);
                    fieldProperties.add(container);
                }
            }
        }

        for (Map.Entry<AttributeDescriptor, Boolean> entry : sortDirections.entrySet()) {
            SqlColumnExpression expression = exps.get(entry.getKey());

            // Every sort key was put into allAttributes and then into exps, so a missing entry
            // means that invariant was broken.
            if (expression == null) {
                throw new IllegalStateException(Messages.get("") + entry.getKey());
            }

            // With no selection, ORDER BY ends up on the outer Device join, where subquery columns
            // are reachable only through the ids alias.
            String expr = (selectedAttributes.isEmpty() ? Messages.get("ids.") : "") + expression.alias;
            // IP address columns are sorted through a database function applied to the value, not
            // through the raw column.
            if ("ipaddr".equals(expression.attribute.getName())) {
                expr = Messages.get("\"AirControl.getIpAddressSortValue\"(") + expr + Messages.get(")");
            }
            orderExpressions.add(expr + Messages.get(" ") + (Boolean.TRUE.equals(entry.getValue()) ? Messages.get("ASC") : Messages.get("DESC")));
        }

        SQLBuffer innerQuery = new SQLBuffer().append(Messages.get("SELECT "));
        List<AttributeDescriptor> outSelectedAttributes = new ArrayList<>();

        // Field columns go first and aggregate columns second. This order is what
        // outSelectedAttributes records.
        appendColumns(fieldProperties, innerQuery, outSelectedAttributes);

        if (!directProperties.isEmpty()) {
            if (!outSelectedAttributes.isEmpty())
                innerQuery.append(Messages.get(", "));

            appendColumns(directProperties, innerQuery, outSelectedAttributes);
        }

        // LEFT OUTER keeps devices that have no matching value rows; their aggregate columns then
        // come back null.
        innerQuery.append(Messages.get(" FROM Device d LEFT OUTER JOIN device_attr_value v ON v.device_id = d.device_id"));

        // 在子查询中应用筛选时间
        if (fromDate != null && toDate != null) {
            innerQuery.append(Messages.get(" AND ("));
            // The two dates become the first positional parameters, before any filter parameters
            // that are appended later.
            innerQuery.append(Messages.get("v.ctime >= ")).appendDate(fromDate).append(Messages.get(" AND v.ctime <= ")).appendDate(toDate);
            innerQuery.append(Messages.get(")"));
        } else {
            innerQuery.append(Messages.get(" AND v.ctime = d.lastStatsTime"));
        }

        // filter里包含虚拟属性的，在外层应用
        if (generator != null && !generator.hasVirtualFilter)
            innerQuery.append(Messages.get(" WHERE ")).appendBuffer(generator);

        // 子查询中不再需要按照order的列排序，order已经加到最外面了
        if (groupBy.size() > 0) {
            // appendAll adds the separator only between items, so for a single item no stray comma
            // is written.
            innerQuery.append(Messages.get(" GROUP BY "))
                    .appendAll(groupBy);
        }

        SQLBuffer middleQuery = innerQuery;
        // middleQuery的select部分需要由agg/wrapped属性表达式更新
        if (!virtualOrWrappedProperties.isEmpty()) {
            middleQuery = new SQLBuffer().append(Messages.get("SELECT "));
            appendColumns(virtualOrWrappedProperties, middleQuery, outSelectedAttributes);
            middleQuery.append(Messages.get(" FROM ("))
                    .appendBuffer(innerQuery)
                    .append(Messages.get(") m"));
        }

        // 处理虚拟filter后需要把filter加到外层了
        if (generator != null && generator.hasVirtualFilter) {
            // The wrapper lets the filter compare aggregate results by alias. Its parameters are
            // appended after the wrapped query's parameters, which matches their order in the
            // text.
            SQLBuffer wrappedVqMiddleQuery = new SQLBuffer().append(Messages.get("SELECT *"));
            wrappedVqMiddleQuery.append(Messages.get(" FROM ("))
                    .appendBuffer(middleQuery)
                    .append(Messages.get(") w"));
            wrappedVqMiddleQuery.append(Messages.get(" WHERE "));
            wrappedVqMiddleQuery.appendBuffer(generator);
            middleQuery = wrappedVqMiddleQuery;
        }

        SQLBuffer outValues = middleQuery;
        // With no selection, the matching device ids are joined back to Device so that whole
        // entities can be loaded.
        if (selectedAttributes.isEmpty()) {
            outValues = new SQLBuffer().append(Messages.get("SELECT d.* FROM Device d"));
            outValues.append(Messages.get(", ("))
                    .appendBuffer(middleQuery).append(Messages.get(") ids WHERE d.device_id = ids.id"));

            if (selectedAttributes.isEmpty())
                outValues.append(Messages.get(""));
        }

        // ORDER BY is always applied to the outermost layer, whichever layer that is.
        if (!orderExpressions.isEmpty())
            outValues.append(Messages.get(" ORDER BY "))
                    .appendAll(orderExpressions);

        //按 allAttributes 的顺序找到每个属性在结果列中的位置
        Integer[] columnIndexes = new Integer[allAttributes.size()];
        // Example: selected [B, A], where A is a field property and B an aggregate. The columns
        // come out as [A, B], so columnIndexes becomes [1, 0] and each row is put back as [B, A].
        // An attribute with no selected column leaves its entry null.
        int j = 0;
        for (AttributeDescriptor attribute : allAttributes) {
            for (int i = 0; i < outSelectedAttributes.size(); i++) {
                if (attribute.equals(outSelectedAttributes.get(i))) {
                    columnIndexes[j] = i;
                    break;
                }
            }
            j++;
        }

        List<Object[]> ret;
        {
            // Passing Device.class makes the JPA provider map each row to a Device entity;
            // otherwise rows are scalars or Object arrays.
            Query q = selectedAttributes.isEmpty() ?
                    entityManager.createNativeQuery(outValues.sql.toString(), Device.class) :
                    entityManager.createNativeQuery(outValues.sql.toString());

            // JPA positional parameters are 1-based, and params holds them in the same order as
            // the placeholders in the text.
            for (int i = 0; i < outValues.params.size(); i++) {

                q = q.setParameter(i + 1, outValues.params.get(i));
            }

            // Only the execution time of getResultList is measured and logged, in milliseconds.
            long t = System.currentTimeMillis();
            List list = q.getResultList();
            log.info(Messages.get("") + (System.currentTimeMillis() - t));

            ret = new ArrayList<>(list.size());

            //二次修复数据
            if (!selectedAttributes.isEmpty()) {//有选择属性的情况才处理，只返回选择的列
                // The pattern is compiled once and then applied only to the attribute whose name
                // equals the literal compared below. A match replaces the value with the first
                // capture group; an exception is logged and the raw value is kept.
                Pattern pattern = Pattern.compile(Messages.get(""));
                for (Object row : list) {
                    // A single-column native query returns scalars, not arrays, so each row is
                    // wrapped to keep indexing uniform.
                    Object[] re = row instanceof Object[] ? (Object[]) row : new Object[]{row};
                    Object[] correctlyRe = new Object[selectedAttributes.size()];
                    for (int i = 0; i < correctlyRe.length; i++) {
                        correctlyRe[i] = re[columnIndexes[i]];
                        if (selectedAttributes.get(i).getName().equals("")) {
                            try {
                                Matcher m = pattern.matcher(correctlyRe[i] + "");
                                if (m.find()) {
                                    correctlyRe[i] = m.group(1);
                                }
                            } catch (Exception e) {
                                log.info(Messages.get("") + correctlyRe[i], e);
                            }
                        }
                    }
                    ret.add(correctlyRe);
                }
            } else {
                for (Object row : list) {
                    // Entity rows are wrapped in one-element arrays so both branches return the
                    // same shape.
                    ret.add(new Object[]{row});
                }
            }
        }
        return ret;
    }

    /**
     * Must be called before query(); a later call has no effect on a query already run.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }


    /**
     * Holds SQL text together with its positional parameters, in placeholder order. Nested buffers
     * are merged by appendBuffer, which keeps both in step. Because parameterized is true, values
     * become placeholders; the quoted-literal branches are used only if that flag is cleared.
     */
    protected class SQLBuffer {
        StringBuilder sql;
        List<Object> params = new ArrayList<>();
        /**
         * Each buffer gets its own formatter. It is used only to write date literals in
         * non-parameterized mode.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat(Messages.get("yyyy-MM-dd HH:mm:ss"));
        boolean parameterized = true;

        protected SQLBuffer() {
            sql = new StringBuilder();
        }

        /**
         * Behaves the same as appendParam; appendComparison uses it for non-string aggregate
         * values.
         */
        public SQLBuffer appendValue(Object value) {
            if (parameterized) {
                sql.append(Messages.get("?"));
                params.add(value);
            } else {
                sql.append(Messages.get("'") + value + Messages.get("'"));
            }
            return this;
        }

        public boolean isEmpty() {
            return sql.length() == 0;
        }

        public SQLBuffer append(CharSequence sequence) {
            sql.append(sequence);
            return this;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(null)
                    .append(Messages.get(""), sql)
                    .append(Messages.get(""), params)
                    .toString();
        }

        public SQLBuffer appendParam(Object value) {
            if (parameterized) {
                sql.append('?');
                params.add(value);
            } else {
                sql.append(Messages.get("'") + value + Messages.get("'"));
            }
            return this;
        }

        public SQLBuffer appendDate(Date v) {
            if (parameterized) {
                sql.append('?');
                params.add(v);
            } else {
                sql.append(Messages.get("'") + dateFormat.format(v) + Messages.get("'"));
            }
            return this;
        }

        /**
         * Items are comma-separated. No separator is written before the first item, and none at
         * all while the buffer is still empty.
         */
        public SQLBuffer appendAll(List<String> appendItems) {
            String separator = "";
            for (String i : appendItems) {
                if (sql.length() > 0)
                    sql.append(separator);
                sql.append(i);
                separator = Messages.get(", ");
            }
            return this;
        }

        /**
         * Copies the text and the parameter list. The other buffer must be complete, since later
         * changes to it are not carried over.
         */
        public SQLBuffer appendBuffer(SQLBuffer buffer) {
            sql.append(buffer.sql);
            params.addAll(buffer.params);
            return this;
        }
    }

    /**
     * Renders the Filter tree into its own buffer, which is then spliced into the query. It shares
     * query()'s expression map, so its attribute lookups reuse or add the same column entries.
     */
    protected class FilterQueryGenerator extends SQLBuffer {
        final Map<AttributeDescriptor, SqlColumnExpression> attributeExpressions;
        final Filter rootFilter;
        boolean hasVirtualFilter = false;

        private FilterQueryGenerator(Filter rootFilter, Map<AttributeDescriptor, SqlColumnExpression> attributeIdQueryAliases) {
            this.attributeExpressions = attributeIdQueryAliases;
            this.rootFilter = rootFilter;
        }

        /**
         * Recursive: property filters produce a single comparison, NOT wraps its child in
         * parentheses, and logic filters join their children with the operator inside one pair of
         * parentheses.
         */
        private void appendFilter(Filter filter) {
            if (filter instanceof Filter.PropertyFilter) {
                Filter.PropertyFilter pf = (Filter.PropertyFilter) filter;
                SqlColumnExpression exp = toColumnExpression(pf.attribute, attributeExpressions);
                // When the filter sits in an outer wrapper, columns can be reached only by alias;
                // otherwise the raw expression is used inside the inner query.
                String expression = hasVirtualFilter ? exp.alias : exp.sqlExpression;

                if (Filter.PropertyFilter.GREATEROREQUAL.equals(pf.operator)) {
                    appendComparison(exp.attribute, expression, Messages.get(">="), pf.value);
                } else if (Filter.PropertyFilter.GREATERTHAN.equals(pf.operator)) {
                    appendComparison(exp.attribute, expression, Messages.get(">"), pf.value);
                } else if (Filter.PropertyFilter.LESSOREQUAL.equals(pf.operator)) {
                    appendComparison(exp.attribute, expression, Messages.get("<="), pf.value);
                } else if (Filter.PropertyFilter.LESSTHAN.equals(pf.operator)) {
                    appendComparison(exp.attribute, expression, Messages.get("<"), pf.value);
                } else if (Filter.PropertyFilter.EQUAL.equals(pf.operator)) {
                    appendComparison(exp.attribute, expression, Messages.get("="), pf.value);
                } else if (Filter.PropertyFilter.NOTEQUAL.equals(pf.operator)) {
                    appendComparison(exp.attribute, expression, Messages.get("<>"), pf.value);
                } else if (Filter.PropertyFilter.ISNULL.equals(pf.operator)) {
                    append(expression);
                    append(Messages.get(" IS NULL"));
                } else if (Filter.PropertyFilter.NOTNULL.equals(pf.operator)) {
                    append(expression);
                    append(Messages.get(" IS NOT NULL"));
                } else if (Filter.PropertyFilter.BEGINSWITH.equals(pf.operator)) {
                    // Both sides are upper-cased to make the match case-insensitive. Example: the
                    // value "ab" becomes "AB" followed by the wildcard, matching any value that
                    // starts with ab in any case.
                    appendComparison(exp.attribute, String.format(Messages.get("UPPER(%s)"), expression), Messages.get("LIKE"), pf.value.toString().toUpperCase() + Messages.get("%"));
                } else if (Filter.PropertyFilter.CONTAINS.equals(pf.operator)) {
                    appendComparison(exp.attribute, String.format(Messages.get("UPPER(%s)"), expression), Messages.get("LIKE"), Messages.get("%") + pf.value.toString().toUpperCase() + Messages.get("%"));
                } else if (Filter.PropertyFilter.ENDSWITH.equals(pf.operator)) {
                    appendComparison(exp.attribute, String.format(Messages.get("UPPER(%s)"), expression), Messages.get("LIKE"), Messages.get("%") + pf.value.toString().toUpperCase() + Messages.get(""));
                } else if (Filter.PropertyFilter.IN.equals(pf.operator)) {
                    // The value must be an Iterable, or this cast fails. Each element is bound as
                    // a separate placeholder.
                    Iterable colValues = (Iterable) pf.value;
                    SQLBuffer partial = new SQLBuffer();
                    for (Object v : colValues) {
                        if (partial.isEmpty()) {
                            partial.append(expression);
                            partial.append(Messages.get(" IN ("));
                        } else {
                            partial.append(Messages.get(", "));
                        }
                        partial.appendParam(v);
                    }

                    if (!partial.isEmpty()) {
                        partial.append(Messages.get(")"));

                        appendBuffer(partial);
                    } else {
                        // An empty collection yields a condition that is always false, so nothing
                        // matches; EMPTY_RESULT_FILTER relies on this.
                        append(Messages.get("1 = 0"));
                    }
                } else
                    throw new IllegalArgumentException(Messages.get("") + pf.operator + Messages.get("") + filter);
            } else if (filter instanceof Filter.LogicalNOTFilter) {
                append(Messages.get("NOT ("));
                appendFilter(((Filter.LogicalNOTFilter) filter).getFilter());
                append(Messages.get(")"));
            } else if (filter instanceof Filter.LogicFilter) {
                Filter.LogicFilter lf = (Filter.LogicFilter) filter;
                append(Messages.get("("));
                boolean first = true;
                for (Filter i : lf.getFilters()) {
                    if (!first) {
                        append(Messages.get(" "));
                        append(lf.getOperator());
                        append(Messages.get(" "));
                    } else
                        first = false;
                    appendFilter(i);
                }
                append(Messages.get(")"));
            } else
                throw new IllegalArgumentException(Messages.get("") + filter);
        }

        /**
         * hasVirtualFilter is set before rendering starts, because appendFilter reads it to choose
         * between alias and expression.
         */
        public void generate() {
            hasVirtualFilter = containsVirtual(rootFilter);

            appendFilter(rootFilter);
        }

        /**
         * Writes the expression, the operator and one bound value. Date values on field columns go
         * through appendDate; every other value is bound as a plain parameter.
         */
        private void appendComparison(AttributeDescriptor attribute, String expression, String operator, Object value) {
            append(expression);
            append(Messages.get(" "));
            append(operator);
            append(Messages.get(" "));
            if (!isFieldProperty(attribute)) {
                if (attribute.getDataType() == AttributeDescriptor.DeviceAttributeDataType.STRING) {
                    appendParam(value);
                } else {
                    appendValue(value);
                }
            } else {
                if (value instanceof Date) {
                    appendDate((Date) value);
                } else {
                    appendParam(value);
                }
            }
        }

        /**
         * Returns true as soon as any leaf targets a non-field attribute. NOT and logic nodes are
         * searched through getChildren.
         */
        private boolean containsVirtual(Filter filter) {
            if (filter instanceof Filter.PropertyFilter)
                return !isFieldProperty(((Filter.PropertyFilter) filter).attribute);

            for (Filter child : filter.getChildren()) {
                if (containsVirtual(child)) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Base of an immutable-reference tree of conditions. Leaves are PropertyFilter, and inner
     * nodes are LogicFilter or LogicalNOTFilter.
     */
    public static class Filter {
        /**
         * An IN over an empty list, which renders as an always-false condition and so matches no
         * device.
         */
        public static final Filter EMPTY_RESULT_FILTER = Filter.in(DeviceAttributeDef.idAttribute, Collections.EMPTY_LIST);


        /**
         * An instance method that ignores its receiver and negates only the argument.
         */
        public Filter not(Filter filter2) {
            return new LogicalNOTFilter(filter2);
        }

        public List<Filter> getChildren() {
            return Collections.emptyList();
        }


        public static Filter and(List<Filter> filters) {
            return new LogicFilter(filters, LogicFilter.AND);
        }

        public static Filter or(List<Filter> filters) {
            return new LogicFilter(filters, LogicFilter.OR);
        }

        public static PropertyFilter compare(AttributeDescriptor attribute, Object value, String relation) {
            return new PropertyFilter(attribute, value, relation);
        }

        public static Filter in(AttributeDescriptor attribute, Iterable<?> value) {
            return new PropertyFilter(attribute, value, PropertyFilter.IN);
        }

        public static final class LogicFilter extends Filter {
            public static String OR = "OR";
            public static String AND = "AND";
            /**
             * Holds the caller's list itself, so changing that list later changes the filter.
             */
            private final List<Filter> filters;
            private final String operator;

            /**
             * @param filters 一次表达式列表
             */
            private LogicFilter(List<Filter> filters, String operator) {
                this.filters = filters;
                this.operator = operator;
            }

            public List<Filter> getFilters() {
                return filters;
            }

            @Override
            public List<Filter> getChildren() {
                return (List<Filter>) filters;
            }

            public String getOperator() {
                return operator;
            }
        }

        public static final class LogicalNOTFilter extends Filter {
            private final Filter inner;

            public Filter getFilter() {
                return inner;
            }

            @Override
            public List<Filter> getChildren() {
                return Collections.singletonList(inner);
            }

            /**
             * not(表达式)
             *
             * @param inner 表达式
             */
            private LogicalNOTFilter(Filter inner) {
                this.inner = inner;
            }
        }

        /**
         * 属性过滤条件
         */
        public static class PropertyFilter extends Filter {
            public static final String GREATEROREQUAL = ">=";
            public static final String NOTEQUAL = "<>";
            public static final String GREATERTHAN = ">";
            public static final String EQUAL = "=";
            public static final String LESSOREQUAL = "<=";
            public static final String LESSTHAN = "<";
            public static final String ISNULL = "ISNULL";
            public static final String NOTNULL = "NOTNULL";
            public static final String BEGINSWITH = "BEGINSWITH";
            public static final String CONTAINS = "CONTAINS";
            public static final String ENDSWITH = "ENDSWITH";
            public static final String IN = "IN";
            final AttributeDescriptor attribute;
            final Object value;
            final String operator;

            private PropertyFilter(AttributeDescriptor attribute, Object obj/*属性值*/, String operator/*操作符*/) {
                this.attribute = attribute;
                this.value = obj;
                this.operator = operator;
            }

            /**
             * Builds an IS NULL test on the attribute, the same as forAttribute.
             */
            public static PropertyFilter ofAttribute(AttributeDescriptor attribute) {
                return new PropertyFilter(attribute, null, ISNULL);
            }

            public static PropertyFilter forAttribute(AttributeDescriptor attribute2) {
                return new PropertyFilter(attribute2, null, ISNULL);
            }

            /**
             * Looks up a public constant of this class by field name. For example,
             * "GREATEROREQUAL" gives ">=" and "CONTAINS" gives "CONTAINS". For an unknown name,
             * findField returns null, and the resulting failure is rethrown as
             * IllegalArgumentException.
             */
            public static String constantValue(String operator) {
                try {
                    return "" + ReflectionUtils.findField(PropertyFilter.class, operator).get(null);
                } catch (Exception e) {
                    throw new IllegalArgumentException(Messages.get("") + operator, e);
                }
            }

            public AttributeDescriptor getAttribute() {
                return attribute;
            }

            public Object getValue() {
                return value;
            }

            public String getOperator() {
                return operator;
            }
        }
    }
}
