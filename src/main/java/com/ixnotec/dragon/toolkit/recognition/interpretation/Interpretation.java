/*
 * Defines the read side of a recognition interpretation: an ordered list of named slots, each with
 * text and a confidence score, plus the raw recognition pieces it was built from, a recognition
 * type string and an overall confidence. RawPiece and Slot are immutable value holders whose
 * public final fields are set once by their constructors.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.List;

import junit.framework.Assert;

public interface Interpretation {
    /**
     * Holds either a token or a dictation result, depending on which public constructor is used,
     * and the other field is null. The type is passed in by the caller and is not derived from
     * which field is set.
     */
    public final class RawPiece {
        public enum Type {
            TOKEN,
            DICTATION_RESULT
        }

        public RawPiece(Type type, String name, Token token) {
            this(type, name, token, null, token.getConfidenceScore());
        }

        public RawPiece(Type type, String name, DictationResult dictResult) {
            // The confidence of a dictation-result piece is read from the result's first sentence,
            // sentence 0.
            this(type, name, null, dictResult, dictResult.sentenceAt(0).getConfidenceScore());
        }

        private RawPiece(Type type, String name, Token token, DictationResult dictResult,
                double confidenceScore) {
            this.type = type;
            this.name = name;
            this.token = token;
            this.dictResult = dictResult;
            this.confidenceScore = confidenceScore;
        }

        public final Type type;
        public final String name;
        public final Token token;
        public final DictationResult dictResult;
        public final double confidenceScore;
    }
    
    public final class Slot {
        public Slot(String name, String text, double confidenceScore) {
            this(name, text, null, confidenceScore);
        }

        public Slot(String name, DictationResult result) {
            // The text is the result's toString and the confidence is that of sentence 0. Slots
            // built from plain text keep dictationResult null.
            this(name, result.toString(), result, result.sentenceAt(0).getConfidenceScore());
        }

        private Slot(String name, String text, DictationResult result, double confidenceScore) {
            // The name must be non-null and non-empty and the text non-null. A violation throws
            // JUnit's AssertionFailedError out of the constructor, so no Slot is built.
            Assert.assertNotNull(name);
            Assert.assertTrue(name.length() > 0);
            Assert.assertNotNull(text);
            this.name = name;
            this.text = text;
            this.dictationResult = result;
            this.confidenceScore = confidenceScore;
        }

        public final String name;
        public final String text;
        public final DictationResult dictationResult;
        public final double confidenceScore;
    }
    
    public List<Slot> getSlots();
    public Slot getSlot(String name);
    public List<RawPiece> getRecognitionPieces();
    public String getRecogType();
    public double getConfidenceScore();
    public String toString();
}
