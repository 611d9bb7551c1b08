/*
 * Two numeric helpers: a rounded percentage and a dp-to-pixel conversion done by ResourceUtils.
 */
package tiny.lib.kt.extensions;

import tiny.lib.misc.embedded.ResourceUtils;

public final class NumberKt
{
    /**
     * Возвращает процентное соотношение между двумя числами
     */
    public static final long percentOf(final long $receiver, final long number)
    {
        // Division is in double, so 25 of 200 gives 12.5, which rounds to 13; a zero divisor
        // produces Infinity or NaN before rounding.
        return Math.round((double) $receiver / number * 100.0);
    }

    public static final int toDisplaySize(final int $receiver)
    {
        return ResourceUtils.dpToPx($receiver);
    }
}
