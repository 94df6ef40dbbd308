/*
 * Static factories that build Elasticsearch query, aggregation and sort builders from plain field
 * names and values. The contains, starts-with and ends-with factories pass user text through
 * escapeStringForWildcardQuery before adding their own * markers, so typed characters match
 * literally. The top-hits overloads reuse the base variant, then add source filtering or a sort
 * list to the builder it returns. No method keeps state, and each call returns a new builder the
 * caller can keep configuring.
 */
package com.calvodex.rmp.es;

import java.util.List;
import java.util.Map;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.aggregations.pipeline.bucketselector.BucketSelectorPipelineAggregationBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESQueryUtil {

    public static final int MAX_TERMS_COUNT = 65536;

    public static IdsQueryBuilder getIdsQueryBuilder(String[] ids) {
        return new IdsQueryBuilder().addIds(ids);
    }

    public static ExistsQueryBuilder getExistsQueryBuilder(String field) {
        return new ExistsQueryBuilder(field);
    }

    public static TermQueryBuilder getTermQueryBuilder(String field, Object value) {
        return new TermQueryBuilder(field, value);
    }

    public static TermsQueryBuilder getTermsQueryBuilder(String field, Iterable terms) {
        return new TermsQueryBuilder(field, terms);
    }

    /**
     * Backslashes are doubled first so that the backslashes added before *, ? and the quote are
     * not doubled again. For example, a*b\c becomes a\*b\\c. Without escaping, * and ? in the
     * value would act as wildcards.
     */
    public static String escapeStringForWildcardQuery(String value) {
        return value.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?").replace("\"", "\\\"");
    }

    public static WildcardQueryBuilder getContainsWildcardQueryBuilder(String field, String value) {
        // Wraps the escaped value in * on both sides, so 50% yields *50%* and matches any value
        // that contains 50%.
        return new WildcardQueryBuilder(field, "*" + escapeStringForWildcardQuery(value) + "*");
    }

    public static WildcardQueryBuilder getStartsWithWildcardQueryBuilder(String field, String value) {
        return new WildcardQueryBuilder(field, escapeStringForWildcardQuery(value) + "*");
    }

    public static WildcardQueryBuilder getEndsWithWildcardQueryBuilder(String field, String value) {
        return new WildcardQueryBuilder(field, "*" + escapeStringForWildcardQuery(value));
    }

    /**
     * With doEscape false the value is passed unchanged, so callers can put their own * and ?
     * wildcards in it.
     */
    public static WildcardQueryBuilder getCustomWildcardQueryBuilder(String field, String value, boolean doEscape) {
        if (doEscape) {
            value = escapeStringForWildcardQuery(value);
        }
        return new WildcardQueryBuilder(field, value);
    }

    public static RangeQueryBuilder getRangeQueryBuilder(String field, Object gte, Object lte) {
        // Both bounds are inclusive, so bounds of 10 and 20 match 10, 15 and 20.
        return new RangeQueryBuilder(field).gte(gte).lte(lte);
    }

    public static RangeQueryBuilder getLessThanRangeQueryBuilder(String field, Object lessThan) {
        return new RangeQueryBuilder(field).lt(lessThan);
    }

    public static RangeQueryBuilder getGreaterThanRangeQueryBuilder(String field, Object greaterThan) {
        return new RangeQueryBuilder(field).gt(greaterThan);
    }

    public static RangeQueryBuilder getLessThanOrEqualToRangeQueryBuilder(String field, Object lessThan) {
        return new RangeQueryBuilder(field).lte(lessThan);
    }

    public static RangeQueryBuilder getGreaterThanOrEqualToRangeQueryBuilder(String field, Object greaterThan) {
        return new RangeQueryBuilder(field).gte(greaterThan);
    }

    /**
     * A null operator keeps the builder's default. Otherwise AND in any letter case selects AND,
     * and every other string, such as xor, falls back to OR.
     */
    public static MatchQueryBuilder getMatchQueryBuilder(String field, Object value, String operator) {
        MatchQueryBuilder queryBuilder = new MatchQueryBuilder(field, value);
        if (operator != null) {
            queryBuilder.operator(operator.equalsIgnoreCase("AND") ? Operator.AND : Operator.OR);
        }
        return queryBuilder;
    }

    public static NestedQueryBuilder getNestedQueryBuilder(String nestedPath, QueryBuilder queryBuilder) {
        // ScoreMode.Avg gives the parent document the average score of its matching nested
        // objects.
        return new NestedQueryBuilder(nestedPath, queryBuilder, ScoreMode.Avg);
    }

    public static SumAggregationBuilder getSumAggregationBuilder(String name, String field) {
        return new SumAggregationBuilder(name).field(field);
    }

    public static CardinalityAggregationBuilder getCardinalityAggregationBuilder(String name, String field) {
        return AggregationBuilders.cardinality(name).field(field);
    }

    /**
     * Size is a Long converted through its string form, so a value outside the int range throws
     * NumberFormatException. Partitioning applies only when numberOfPartitions is given, and
     * partitionIndex must then be non-null because it is unboxed to int. Terms are split into that
     * many groups and only the group at partitionIndex is returned, so calls with indexes 0 to 3
     * and 4 partitions together cover every term.
     */
    public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Long size, Integer partitionIndex, Integer numberOfPartitions) {
        TermsAggregationBuilder aggregation = AggregationBuilders.terms(name).field(field);
        if (size != null) {
            aggregation.size(Integer.valueOf(size.toString()));
        }
        if (numberOfPartitions != null) {
            aggregation.includeExclude(new IncludeExclude(partitionIndex, numberOfPartitions));
        }
        return aggregation;
    }

    public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field) {
        return getTermsAggregationBuilder(name, field, null, null, null);
    }

    /**
     * sortOrder is read only when sortField is given, and it must then be non-null. asc in any
     * letter case sorts ascending, and any other value sorts descending.
     */
    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, Integer size, String sortField, String sortOrder) {
        TopHitsAggregationBuilder aggregation = AggregationBuilders.topHits(name);
        if (size != null) {
            aggregation.size(size);
        }
        if (sortField != null) {
            aggregation.sort(sortField, sortOrder.equalsIgnoreCase("asc") ? SortOrder.ASC : SortOrder.DESC);
        }
        return aggregation;
    }

    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, Integer size, String sortField, String sortOrder, boolean needSource) {
        // When needSource is false, _source is left out of every returned hit.
        return getTopHitsAggregationBuilder(name, size, sortField, sortOrder).fetchSource(needSource);
    }

    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, Integer size, String sortField, String sortOrder, String[] includes, String[] excludes) {
        return getTopHitsAggregationBuilder(name, size, sortField, sortOrder).fetchSource(includes, excludes);
    }

    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, Integer size, List<SortBuilder<?>> sorts, String[] includes, String[] excludes) {
        // Passes a null sort field and order so the base method adds no sort of its own before the
        // given list is attached.
        return getTopHitsAggregationBuilder(name, size, null, null).sorts(sorts).fetchSource(includes, excludes);
    }

    public static FieldSortBuilder getFieldSortBuilder(String fieldName, SortOrder sortOrder) {
        return new FieldSortBuilder(fieldName).order(sortOrder);
    }

    public static BucketSelectorPipelineAggregationBuilder getBucketSelectorAggregationBuilder(final String name, Map<String, String> bucketsPathsMap, String script) {
        // The script runs once per bucket, with each map key bound to the metric at the path given
        // as its value. Buckets for which the script is false are removed from the parent
        // aggregation.
        return PipelineAggregatorBuilders.bucketSelector(name, bucketsPathsMap, new Script(script));
    }

    public static MaxAggregationBuilder getMaxAggregationBuilder(String name, String field) {
        return AggregationBuilders.max(name).field(field);
    }
}
