/*
 * Orders route designators by a natural ordering and linear-reference positions ascending, putting
 * missing values last in both. The designator comparison walks the two strings with separate
 * indices. It hands each pair of digit runs to digitsEnd and compareNumbers, and compares other
 * characters one at a time, ignoring case. All methods are static and keep no state.
 */
package crc.apikit;

/**
 * The orderings of lists by route and by position along a route.
 */
public class SortUtils
{
    /**
     * Route designators in natural order, ignoring case: runs of digits compare by their value, so
     * "I-25" comes before "I-70" and "I-70" before "I-225". A null or empty designator sorts last.
     */
    public static int routeDesignatorComparison(String first, String second)
    {
        boolean firstMissing = first == null || first.isEmpty();
        boolean secondMissing = second == null || second.isEmpty();
        if (firstMissing || secondMissing)
        {
            // Boolean.compare puts false before true, so a missing value compares greater and
            // sorts last; two missing values compare equal.
            return Boolean.compare(firstMissing, secondMissing);
        }
        // Separate indices are needed because the digit runs at the same spot can differ in
        // length, as in "I-7" against "I-70".
        int i = 0;
        int j = 0;
        while (i < first.length() && j < second.length())
        {
            char a = first.charAt(i);
            char b = second.charAt(j);
            if (Character.isDigit(a) && Character.isDigit(b))
            {
                int endA = digitsEnd(first, i);
                int endB = digitsEnd(second, j);
                // For "I-70" against "I-225", the characters match up to index 2, then the runs
                // "70" and "225" are compared and "70" comes first.
                int result = compareNumbers(first.substring(i, endA), second.substring(j, endB));
                if (result != 0)
                {
                    return result;
                }
                i = endA;
                j = endB;
            }
            else
            {
                int result = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
                if (result != 0)
                {
                    return result;
                }
                i++;
                j++;
            }
        }
        // When either string runs out, the one with characters left sorts after, so "I-25" comes
        // before "I-25A".
        return Integer.compare(first.length() - i, second.length() - j);
    }

    /**
     * Ascending; a null reference sorts last.
     */
    public static int linearReferenceComparator(Double first, Double second)
    {
        if (first == null || second == null)
        {
            // The same missing-last rule as for designators.
            return Boolean.compare(first == null, second == null);
        }
        return Double.compare(first, second);
    }

    private static int digitsEnd(String text, int start)
    {
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end)))
        {
            end++;
        }
        return end;
    }

    private static int compareNumbers(String first, String second)
    {
        String a = stripLeadingZeros(first);
        String b = stripLeadingZeros(second);
        // Comparing by length and then by digits never parses the run, so a long run cannot
        // overflow. For example, "0070" against "225" becomes "70" against "225", and the shorter
        // one is less.
        return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
    }

    private static String stripLeadingZeros(String digits)
    {
        int start = 0;
        // Stopping one short of the end keeps a last digit, so "000" becomes "0" rather than
        // empty.
        while (start < digits.length() - 1 && digits.charAt(start) == '0')
        {
            start++;
        }
        return digits.substring(start);
    }
}
