package com.ixnotec.speechkit;

import java.util.List;

/**
 * The result of a recognition: its candidate phrases, best first.
 */
public interface Recognition {
    /** @return The text of the best phrase. */
    String getText();

    /** @return All candidate phrases, best first. */
    List<RecognizedPhrase> getDetails();
}
