/*
 * Removes duplicate choices from a recognition result. Each n-best entry is kept only if no entry
 * kept before it has the same constraint and the same word list, so the first occurrence wins and
 * the order is kept. The filtered list goes into a new ElvisResult that carries the original's
 * gate confidence, wakeup timestamps, wakeup status and misc logging.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

public class DefaultResultFilter implements ElvisResultFilter {
    public ElvisResult applyFilter(ElvisResult result) {
        // A result with no choices gives null rather than an empty result.
        if (result.getChoiceCount() < 1) {
            return null;
        }

        ElvisNbestList oldList = result.getChoiceList();
        ArrayList<ElvisNbestList.Entry> uniqueEntries = new ArrayList<ElvisNbestList.Entry>(oldList.size());

        // Entry 0 is kept without a check, and the loop starts at 1. For example, entries A, B,
        // A2, where A2 matches A, give [A, B].
        uniqueEntries.add(oldList.get(0));
        for (int i = 1; i < oldList.size(); i++) {
            ElvisNbestList.Entry cand1 = oldList.get(i);

            boolean found = false;
            // Each candidate is checked against every kept entry, not just the last one, so
            // duplicates that are not next to each other are also dropped.
            for (int j = 0; j < uniqueEntries.size(); j++) {
                ElvisNbestList.Entry cand2 = uniqueEntries.get(j);
                if (compareEntries(cand2, cand1)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                uniqueEntries.add(cand1);
            }
        }

        ElvisNbestList list = new ElvisNbestList(uniqueEntries);
        if (list.size() > 0) {
            return new ElvisResult(list, result.getGateConfidence(), result.getWakeupStartTimestamp(),
                    result.getWakeupEndTimestamp(), result.getWakeupCommandStartTimestamp(), result.getWakeupCommandEndTimestamp(),
                    result.getWakeupStatus(), result.getMiscLogging());
        } else {
            return null;
        }
    }

    boolean compareEntries(ElvisNbestList.Entry e1, ElvisNbestList.Entry e2) {
        String l1 = e1.getConstraint();
        String l2 = e2.getConstraint();

        boolean bothNotNull = (l1 != null && l2 != null);
        boolean bothNull = (l1 == null && l2 == null);

        // entries can only match if both constraints are missing or both are equal
        if (!bothNull && !bothNotNull) {
            return false;
        }

        // At this point both constraints are null or both are non-null, and two nulls count as
        // equal.
        if (bothNotNull && !l2.equals(l1)) {
            return false;
        }

        List<ElvisNbestList.Entry.Word> w1 = e1.getWords();
        List<ElvisNbestList.Entry.Word> w2 = e2.getWords();
        // Word lists must match in length and then pair by pair in order, using Word.equals.
        int size = w1.size();
        if (size != w2.size()) {
            return false;
        }

        for (int idx = 0; idx < size; idx++) {
            if (!compareWords(w1.get(idx), w2.get(idx))) {
                return false;
            }
        }
        return true;
    }

    boolean compareWords(ElvisNbestList.Entry.Word w1, ElvisNbestList.Entry.Word w2) {
        if (!w1.equals(w2)) {
            return false;
        }
        return true;
    }
}
