package com.pos.core.domain

/**
 * Pure, Android-free GST/bill engine. Paise in, paise out.
 *
 * Rounding discipline:
 *  - Tax is computed per line at basis-point precision, then rounded half-up.
 *  - CGST = floor(tax/2); SGST = tax - CGST, so CGST+SGST is always exact.
 *  - The final grand total is rounded to the nearest rupee (100 paise) and the
 *    adjustment is surfaced as round-off, so displayed total == sum of parts.
 *
 * All money here is non-negative paise ([Long]); rates are basis points
 * (500 bp = 5.00%). No floating point anywhere.
 */
public object BillCalculator {

    /** 100% in basis points. */
    private const val BP: Long = 10_000

    /** Paise per rupee, for the total round-off step. */
    private const val RUPEE: Long = 100

    /** Default GST rate applied to freight/loading charges: 500 bp = 5%. */
    public const val DEFAULT_CHARGES_TAX_BP: Long = 500

    public fun calculate(
        lines: List<BillLine>,
        discountPaise: Long = 0,
        chargesPaise: Long = 0,
        chargesTaxBp: Long = DEFAULT_CHARGES_TAX_BP,
    ): BillTotals {
        require(chargesPaise >= 0) { "charges cannot be negative" }
        val perLine = lineTaxes(lines, discountPaise)
        // No lines means no bill: any charges are ignored and zero totals are returned.
        if (perLine.isEmpty()) return BillTotals.EMPTY

        // The freight charge is itself taxable: add it to both the taxable total
        // and the tax total.
        val taxable = perLine.sumOf { it.taxablePaise } + chargesPaise
        val tax = perLine.sumOf { it.taxPaise } + chargesTax(chargesPaise, chargesTaxBp)
        val cgst = tax / 2
        // The odd paisa goes to SGST: tax 15 gives CGST 7 and SGST 8.
        val sgst = tax - cgst

        val raw = taxable + cgst + sgst
        // Raw 12,349 becomes 12,300 with round-off −49, and raw 12,350 becomes 12,400 with
        // round-off +50.
        val rounded = roundHalfUp(raw, RUPEE) * RUPEE
        return BillTotals(
            subtotalPaise = perLine.sumOf { it.preTaxPaise },
            discountPaise = perLine.sumOf { it.discountPaise },
            taxablePaise = taxable,
            cgstPaise = cgst,
            sgstPaise = sgst,
            roundOffPaise = rounded - raw,
            totalPaise = rounded,
            chargesPaise = chargesPaise,
        )
    }

    /** GST on a paise-denominated charge: rate_bp × paise / 10 000, rounded half-up. */
    public fun chargesTax(chargesPaise: Long, chargesTaxBp: Long = DEFAULT_CHARGES_TAX_BP): Long =
        roundHalfUp(chargesPaise * chargesTaxBp, BP)

    /**
     * Per-line taxing. A global bill [discountPaise] is allocated across lines
     * proportionally to each line's pre-tax value (last line absorbs the
     * remaining slack), so the allocated discounts sum exactly to the bill
     * discount. Lines flagged [BillLine.priceIncludesTax] have price/(1+bp)
     * taken out to find the pre-tax base.
     */
    public fun lineTaxes(lines: List<BillLine>, discountPaise: Long = 0): List<LineTax> {
        require(discountPaise >= 0) { "discount cannot be negative" }
        for (line in lines) {
            require(line.qty > 0 && line.unitPricePaise >= 0 && line.taxRateBp >= 0) { "invalid line $line" }
        }
        if (lines.isEmpty()) return emptyList()

        val base = lines.map { it.preTaxValue() }
        val totalBase = base.sum()
        // A discount larger than the lines' value is capped, so the summed taxable value cannot go
        // negative.
        val totalDiscount = minOf(discountPaise, totalBase)

        var remainingDiscount = totalDiscount
        var baseSoFar = 0L
        return base.mapIndexed { i, b ->
            val disc = if (i == base.lastIndex) {
                // The last line takes whatever discount is left, so allocated discounts sum
                // exactly to the capped bill discount.
                remainingDiscount
            } else {
                // The share rounds the running total, not the line alone, so rounding slack cannot
                // pile up on the last line beyond its value. When every line is priced zero,
                // totalBase is 0 and dividing by it would throw.
                baseSoFar += b
                val dueSoFar = if (totalBase == 0L) 0L else roundHalfUp(totalDiscount * baseSoFar, totalBase)
                (dueSoFar - (totalDiscount - remainingDiscount))
                    .coerceAtMost(minOf(remainingDiscount, b))
            }.also { remainingDiscount -= it }
            val taxable = b - disc
            LineTax(
                taxRateBp = lines[i].taxRateBp,
                preTaxPaise = b,
                discountPaise = disc,
                taxablePaise = taxable,
                taxPaise = roundHalfUp(taxable * lines[i].taxRateBp, BP),
            )
        }
    }

    /** "Price includes tax" → back out GST: base = price × 10 000 / (10 000 + bp). */
    private fun BillLine.preTaxValue(): Long {
        val gross = unitPricePaise * qty
        return if (priceIncludesTax) {
            // 10,500 paise gross at 500 bp gives 10,500 × 10,000 / 10,500 = 10,000 base.
            roundHalfUp(gross * BP, BP + taxRateBp)
        } else {
            gross
        }
    }

    /**
     * Rounds half-up for non-negative numerators: (150 + 50) / 100 = 2.
     */
    private fun roundHalfUp(numerator: Long, denominator: Long): Long =
        (numerator + denominator / 2) / denominator
}
