package com.brarolia.pos.customer.model

import com.brarolia.pos.customer.AffinityRow
import com.brarolia.pos.customer.ScoredSuggestion
import kotlinx.datetime.Instant
import kotlin.math.exp

/**
 * Score-based ranking of recently purchased items.
 *
 * Scoring: `score = distinct_sales × exp(-days_ago / 30)`, where `days_ago` is the
 * time elapsed between the item's most recent purchase and [now]. Future-dated
 * last-purchase values are clamped to zero days; unparseable timestamps drop the
 * item. Returns at most five items ordered by score descending, with deterministic
 * tie-breakers (distinct_sales desc, last_purchase_at desc). [limit] is not applied.
 */
class RecentItemRanker {

    /**
     * Filtering runs before scoring, so rows rejected by searchFilter are never parsed.
     */
    fun rankItems(
        rows: List<AffinityRow>,
        now: Instant,
        searchFilter: (String) -> Boolean,
        limit: Int,
    ): List<ScoredSuggestion> = rows.asSequence()
        .filter { matchesFilter(searchFilter, it) }
        .mapNotNull { toScoredItem(now, it) }
        .sortedWith(
            comparator = ScoreComparator()
                .then(LongTieBreaker())
                .then(NameTieBreaker()),
        )
        .take(5)
        .toList()

    companion object {
        private fun matchesFilter(searchFilter: (String) -> Boolean, row: AffinityRow): Boolean =
            searchFilter(row.productId)

        private fun toScoredItem(now: Instant, row: AffinityRow): ScoredSuggestion? {
            // A timestamp that fails to parse yields null, so that row is left out instead of
            // failing the whole ranking.
            val last = runCatching { Instant.parse(row.lastPurchaseAt) }.getOrNull()
                ?: return null
            // Whole seconds are divided as a Double, so partial days count: 36 hours gives 1.5
            // days.
            val daysAgo = (now - last).inWholeSeconds / SECONDS_PER_DAY
            // A future-dated purchase would give negative days and a score above distinctSales;
            // clamping caps the score at distinctSales.
            val clampedDays = daysAgo.coerceAtLeast(0.0)
            // Example: 4 sales last bought 15 days ago score 4 × exp(-0.5) ≈ 2.43.
            val score = row.distinctSales * exp(-clampedDays / RECENCY_DECAY_DAYS)
            return ScoredSuggestion(
                productId = row.productId,
                name = row.name,
                sku = row.sku,
                baseUnit = row.baseUnit,
                sellsByWeight = row.sellsByWeight,
                distinctSales = row.distinctSales,
                lastPurchaseAt = row.lastPurchaseAt,
                score = score,
            )
        }

        private class ScoreComparator : Comparator<ScoredSuggestion> {
            override fun compare(a: ScoredSuggestion, b: ScoredSuggestion): Int =
                compareValues(b.score, a.score)
        }

        private class LongTieBreaker : Comparator<ScoredSuggestion> {
            override fun compare(a: ScoredSuggestion, b: ScoredSuggestion): Int =
                compareValues(b.distinctSales, a.distinctSales)
        }

        // The final tie-breaker compares the stored lastPurchaseAt text, larger first, not parsed
        // instants.
        private class NameTieBreaker : Comparator<ScoredSuggestion> {
            override fun compare(a: ScoredSuggestion, b: ScoredSuggestion): Int =
                compareValues(b.lastPurchaseAt, a.lastPurchaseAt)
        }

        private const val SECONDS_PER_DAY = 86_400.0
        private const val RECENCY_DECAY_DAYS = 30.0
    }
}
