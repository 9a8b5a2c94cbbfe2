/*
 * Collects the fields of one n-best hypothesis word by word, then turns it into an
 * ElvisNbestList.Entry. createRealEntry looks up each word's slot in the given grammar; words from
 * generic slots are rebuilt with the true flag and no confidence score, while all others are added
 * unchanged.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.elvis.ElvisNbestList.Entry;

import java.util.ArrayList;

/**
 * Holds an nbest entry as filled in by the JNI layer, until it is turned into an
 * {@link ElvisNbestList.Entry} with {@link #createRealEntry(Grammar)}.
 */
class NbestEntryJni {
	
	final String constraint; // tag
	final int score;
	/**
	 * Words appended by addWord in call order; order is kept when copied into the real entry.
	 */
	private final ArrayList<Entry.Word> _words;
	
	NbestEntryJni(String constraint,int score) {
		this.constraint = constraint;
		this.score = score;
		_words = new ArrayList<Entry.Word>();
	}
	
	void addWord(String wordSlot, String surfaceForm, String spokenForm, String fullPhrase, final int[] wordIds, int confidenceScore) {
		_words.add(new Entry.Word(wordSlot, surfaceForm, spokenForm, fullPhrase, wordIds, confidenceScore, false));
	}
	
	/**
	 * Returns the live list, so changes by the caller show up in createRealEntry.
	 */
	ArrayList<Entry.Word> getWords() {
		return _words;
	}
	
	Entry createRealEntry(Grammar grammar) {
		Entry entry = new Entry(constraint,score);
		for (Entry.Word jni_word : _words) {
			// A null grammar or a slot name the grammar does not know yields null, and the word is
			// then treated as non-generic and copied unchanged.
			WordSlot wordSlot = grammar != null ? grammar.getWordSlotByName(jni_word.wordSlot) : null;
			boolean isGeneric = (wordSlot != null ? wordSlot.isGeneric(): false);
			if (!isGeneric) {
				entry.addWord(jni_word);
			} else {
				// Uses the six-argument constructor, which takes no confidence score, and sets the
				// final flag to true where addWord passes false.
				Entry.Word word = new Entry.Word(jni_word.wordSlot, jni_word.surfaceForm, jni_word.spokenForm, jni_word.fullPhrase, jni_word.wordIds, true);
				entry.addWord(word);
			}
		}
		
		return entry;
	}
	
}
