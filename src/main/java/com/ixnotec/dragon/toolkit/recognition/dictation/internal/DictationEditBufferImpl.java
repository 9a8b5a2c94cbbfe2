package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoices;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationEditBuffer;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem.Type;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************
 * 
 * Dictation edit buffer.
 *  
 *****************************************************************************/
public class DictationEditBufferImpl implements DictationEditBuffer {

    
    /**
     * Constructor takes a maximum size in characters for a single token.
     * 
     * Currently this limit is NOT observed by insert method.
     */
    public DictationEditBufferImpl(long maxSize, DictationResultImpl result) {
        // _maxSize is used only by insertTokens. Text inserted directly is not limited by it.
        _maxSize = maxSize;
        _items = new ArrayList<EditorItem>();
        _dictResult = result;
        
        // Only the first sentence of the result becomes the initial buffer content, inserted
        // without a leading space.
        if (_dictResult.size()>0) {
            appendTokens(result.getSentenceAt(0).getTokens(), false);
        }
    }

    /**
     * Get total number of characters in the edit buffer.
     * 
     * @return total number of characters in the edit buffer.
     */
    public long length() {
        // The length is rebuilt from all items on every call, so the bounds checks that call it
        // cost time proportional to the buffer size.
        return toString().length();
    }

    /**
     * Get selected range in choice format.
     * 
     * @param start Start position(inclusive) in the edit buffer.
     * @param end End position(exclusive) in the edit buffer.
     * @return An AlterChoices object for the selected range.
     * @throws IndexOutOfBoundsException Exception is thrown when selected range is invalid.
     */
    public AlterChoices getChoices(long start, long end) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (start >= end) {
            throw new IllegalArgumentException("The indicated range is invalid. The range is treated as [start, end), therefore start cannot be greater or equal to end.");
        }
        
        // Both bounds may equal the length, because end is exclusive and the earlier check already
        // ensures start is less than end.
        if ((start < 0) || (start > this.length()) || (end < 0) || (end > this.length())) {
            throw new IndexOutOfBoundsException("Indicated position is out of bounds."); 
        }
        
        return buildAlterChoices(start, end);
    }

    /**
     * Insert a character at indicated position.
     * 
     * @param position Position in the edit buffer.
     * @param c Character to be inserted.
     * @throws IndexOutOfBoundsException Exception is thrown when selected position is out of boundary.
     */
    public void insert(long position, char c) throws IndexOutOfBoundsException {
        if ((position < 0) || (position > this.length())) {
            throw new IndexOutOfBoundsException("Indicated position is out of bounds.");
        }

        insert(position, Character.toString(c));
    }

    /**
     * Insert a String at indicated position.
     * 
     * @param position Position in the edit buffer.
     * @param text Text to be inserted.
     * @throws IndexOutOfBoundsException Exception is thrown when selected position is out of boundary.
     */
    public void insert(long position, String text) throws IndexOutOfBoundsException {
        // Null or empty text returns before the stamp is bumped, so outstanding choices stay
        // valid.
        if ((null == text) || (text.length() == 0)) return;
        
        updateStamp();

        // create a position object with infomation relative to the items
        RelativePosition pos = getRelativePostion(position);

        String beforeRange = null;
        int offset = 0;
        int index = pos.index;
        
        // do the insertion
        if (pos.offset != 0) {
            // Inserting inside an item merges that item's text with the new text and removes the
            // item. The whole run is then split again, so a Token split this way comes back as
            // plain Word items.
            String overlappingItem = _items.get(pos.index).toString();
            text = overlappingItem.substring(0, pos.offset) + text
                    + overlappingItem.substring(pos.offset);
            // the overlapping item is re-added below as part of the split text
            _items.remove(pos.index);
        }
        
        // Each single space becomes its own WHITE_SPACE item and the runs between spaces become
        // WORD items. For example, "ab cd" gives WORD "ab", WHITE_SPACE, WORD "cd", and two spaces
        // in a row give two WHITE_SPACE items.
        int tokenIndex = text.indexOf(" ");
        String space = " ";

        while (tokenIndex != -1) {
            if (tokenIndex == offset) {
                //no word before the white space
                _items.add(index, new Word(space, EditorItem.Type.WHITE_SPACE));
                index++;
            } else if (tokenIndex > offset) {
                beforeRange = text.substring(offset, tokenIndex);
                _items.add(index, new Word(beforeRange, EditorItem.Type.WORD));
                index++;
                _items.add(index, new Word(space, EditorItem.Type.WHITE_SPACE));
                index++;
            }

            //cut the already inserted word
            offset = tokenIndex + 1;

            tokenIndex = text.indexOf(" ", offset);
        }
        
        //handle the last split of the word / text.
        if (offset < text.length()) {
            String word = text.substring(offset);
            _items.add(index, new Word(word, EditorItem.Type.WORD));
        }
    }

    /**
     * Delete a character at selected position.
     * 
     * @param position Position in the edit buffer.
     * @throws IndexOutOfBoundsException Exception is thrown when selected position is out of boundary.
     */
    public void delete(long position) throws IndexOutOfBoundsException {
        this.delete(position, position+1);
    }

    /**
     * Delete a range of characters that is determined by given start(inclusive) and end(exclusive).
     * 
     * @param start Start position(inclusive) in the edit buffer.
     * @param end End position(exclusive) in the edit buffer.
     * @throws IndexOutOfBoundsException Exception is thrown when any selected position is out of boundary.
     */
    public void delete(long start, long end) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (start >= end) {
            throw new IllegalArgumentException("The indicated range is invalid. The range is treated as [start, end), therefore start cannot be greater or equal to end.");
        }
        
        updateStamp();
        
        RelativeRange range = getRelativeRange(start, end);
        
        String beforeRange;
        String afterRange;
        int startIndex;
        int endIndex;

        // A start at the buffer end maps to index size, and there is nothing there to delete.
        if (range.start.index == _items.size()) {
            throw new IndexOutOfBoundsException("Index out of bounds!");
        }

        // When the range lies within one item, the remainder replaces it as a WORD, even if the
        // item was a Token or white space.
        if (range.end.index == range.start.index) {
            String delItem = _items.get(range.end.index).toString();
            String newItem = delItem.substring(0, range.start.offset)
                    + delItem.substring(range.end.offset);

            _items.set(range.end.index, new Word(newItem, EditorItem.Type.WORD));
            return;
        }

        // if we get here, it means delStart is at most the last index of the
        // list
        startIndex = range.start.index;
        endIndex = range.end.index;

        EditorItem item = _items.get(range.start.index);

        // the first item need to be dealt with offset
        if (range.start.offset != 0) {
            String str = item.toString();

            beforeRange = str.substring(0, range.start.offset);

            _items.set(range.start.index, new Word(beforeRange, EditorItem.Type.WORD));
            startIndex++;
        }
        
        // the last item need to be dealt with offset
        if (range.end.index != _items.size()) {
            item = _items.get(range.end.index);

            if (range.end.offset != 0) {
                String str = item.toString();

                afterRange = str.substring(range.end.offset);
                _items.set(range.end.index, new Word(afterRange, EditorItem.Type.WORD));
            }
        }

        if (startIndex < endIndex) {
            _items.subList(startIndex, endIndex).clear();
        }
    }

    /**
     * Replace text from start(inclusive) to end(exclusive) with text.
     * 
     * @param start Start position(inclusive) in the edit buffer.
     * @param end End position(exclusive) in the edit buffer.
     * @param text Text will replace the range.
     */
    public void replace(long start, long end, String text) throws IndexOutOfBoundsException {
        long length = length();

        if ((start < 0) || (start > length) || (end < 0) || (end > length)) {
            throw new IndexOutOfBoundsException("Indicated position is out of bounds.");
        }

        updateStamp();

        delete(start, end);
        insert(start, text);
    }
    
    /**
     * Update the whole edit buffer with text.
     * 
     * @param text New text in the edit buffer.
     */
    public void update(String text) throws IllegalArgumentException {
        if (null == text) {
            throw new IllegalArgumentException("text cannot be null.");
        }
        
        updateStamp();
        
        String bufferText = this.toString();
        CharSequence oldText = bufferText.subSequence(0, bufferText.length());
        CharSequence baseText = text.subSequence(0, text.length());
        int oldLength = oldText.length();
        int baseLength = baseText.length();
        
        int changeLenNew = 0;
        int changeLenOld = 0;
        int prefixLen;
        int postfixLen;
        
        // get the change prefix position
        prefixLen = 0;
        // Both scans are limited to the shorter text, so neither index can run past either string.
        // Because of this the prefix and postfix may count the same characters twice.
        int len = (oldLength > baseLength) ? baseLength : oldLength;
        while ((prefixLen < len) && (oldText.charAt(prefixLen) == baseText.charAt(prefixLen))) {
            prefixLen++;
        }
        
        // get the change postfix position
        postfixLen = 0;
        while ((postfixLen < len) && (oldText.charAt(oldLength - postfixLen - 1) == baseText.charAt(baseLength - postfixLen - 1))) {
            postfixLen++;
        }
        
        // With old "abc" and new "abxc" the common prefix is 2 and the common postfix is 1, so
        // o2b_change is 2 and b2o_change is 1.
        int o2b_change = baseLength - postfixLen - 1;
        int b2o_change = oldLength - postfixLen - 1;

        // For "abc" to "abxc" this gives 1 - 2 + 1 = 0 old characters changed, and the next step
        // gives 2 - 2 + 1 = 1 new character. A negative result means the prefix and postfix
        // overlapped, so it is clamped to 0.
        changeLenOld = b2o_change - prefixLen + 1;
        if (changeLenOld < 0) {
                changeLenOld = 0;
        }
        
        changeLenNew = o2b_change - prefixLen + 1;
        if (changeLenNew < 0){
           changeLenNew = 0;
        }

        // prefix and postfix may overlap; fall back to the plain length difference
        if (baseLength != (oldLength - changeLenOld + changeLenNew)){
            if (oldLength > baseLength){
                changeLenOld = oldLength - baseLength;
            } else {
                changeLenNew = baseLength - oldLength;
            }
        }
        
        // Only one of the three edit calls runs, and each bumps the stamp again. The buffer
        // content still equals text afterwards.
        if(changeLenOld == 0 && changeLenNew == 0){
            // there is nothing to do
            return;
        } else if(changeLenNew == 0){
            // got a deletion
            int end = prefixLen + changeLenOld;
            this.delete(prefixLen, end);
            
        } else if(changeLenOld == 0){
            // got an insertion
            String insertStr = text.substring(prefixLen, prefixLen + changeLenNew);
            this.insert(prefixLen, insertStr);
        } else {
            // replacement
            String insertStr = text.substring(prefixLen, prefixLen + changeLenNew);
            this.replace(prefixLen, prefixLen+changeLenOld, insertStr);
        }
    }

    /**
     * Build a String representation of this object.
     * 
     * @return A String representation of this object.
     */
    public String toString() {
        if (_items.size() == 0) {
            return "";
        }

        String fullString = new String();

        for (int i=0; i<_items.size(); i++) {
            fullString += _items.get(i).toString();
        }

        return fullString;
    }
  
    public EditorItem[] getItems() {
        return _items.toArray(new EditorItem[_items.size()]);
    }
    
    public ArrayList<EditorItem> getItems(long start, long end) {
        if (_items.size() == 0) {
            return null;
        }
        
        ArrayList<EditorItem> list =  new ArrayList<EditorItem>();
        long index=0;
        
        for (int i=0; i<_items.size(); i++) {
            EditorItem item = _items.get(i);
            // An item starting exactly at end is still included, because the break happens only
            // once index passes end. An empty buffer returns null rather than an empty list.
            if (index>end) {
                break;
            }
            
            if ( (index+item.length())>start) {
                list.add(item);
            }

            index+=(long)item.length();
        }
        
        return list;
    }
    
    
    /**
     * Merge the DictationResult represented by the serialized data into the
     * current edit buffer by replacing indicated range.
     * 
     * @param uri Serialized DictationResult.
     * @param start Start position(inclusive) in the edit buffer.
     * @param end End position(exclusive) in the edit buffer.
     * @throws IllegalArgumentException Exception is thrown when any selected position is out of boundary.
     */
    public void merge(byte[] uri, long start, long end) throws IllegalArgumentException {
        if (start < 0 || end > length() || start>=end) {
            throw new IllegalArgumentException("Invalid start or end position");
        }
        
        updateStamp();
        
        // delete the selected range and insert the result.
        TimeRange timeRange = getTimeRange(start, end);
                
        delete(start, end);
        
        DictationResult result = DictationResultManager.createDictationResult(uri);

        if (result.size()>0) {
            // extract out the single sentence in this result
            long sentStartTime = timeRange.start;
            // The incoming sentence's times begin at zero, so offsetting its end by the range
            // start gives the window its tokens occupy after the merge.
            long sentEndTime = timeRange.start + (result.sentenceAt(0)).getEndTime();

            // The result is merged before the buffer tokens are read back, so the tokens come from
            // the merged sentence within that window.
            _dictResult.merge(result, timeRange.start, timeRange.end);
            
            SentenceImpl sentence = (SentenceImpl)_dictResult.sentenceAt(0);
            
            if (sentence.size()>0) {
                // get the tokens for the incoming result and add them into the edit buffer
                ArrayList<Token> tokens = sentence.getTokens(sentStartTime, sentEndTime);
                
                // The index is computed after the deletion, splitting the item at start if needed,
                // so it points at the item now following the deleted range.
                int idx = splitItemAt(start);
                
                // examine whether a space or no space should go before this word
                if (idx>0) {
                    EditorItem item = _items.get(idx-1);
                    
                    if (item.getType() == Type.WHITE_SPACE) {
                        insertTokens(idx, tokens, false);
                    }
                    else  if (item.getType() == Type.TOKEN) {
                        insertTokens(idx, tokens, !((Token)item).hasNoSpaceAfterDirective());
                    }
                    else {
                        insertTokens(idx, tokens, true);
                    }
                }
                else {
                    insertTokens(idx, tokens, false);
                }
            }
            
            // These updates change only the local TimeRange object and do not affect the buffer.
            if (timeRange.start==-1) timeRange.start = _dictResult.sentenceAt(0).getStartTime();
            if (timeRange.end==-1) timeRange.end = _dictResult.sentenceAt(0).getEndTime();
        }
        else {
            timeRange.start = 0;
            timeRange.end = 0;
        }
        
    }
    
    /**
     * Append the DictationResult represented by the serialized data to the current edit buffer.
     * 
     * @param uri Serialized DictationResult.
     */
    public void append(byte[] uri) throws IllegalArgumentException {
        updateStamp();
        
        DictationResult result = DictationResultManager.createDictationResult(uri);
        if (result.size()>0) {
            // tokens of the incoming result start where the current result ends
            long sentStartTime = 0;

            if (_dictResult.size()>0) {
                sentStartTime = _dictResult.sentenceAt(0).getEndTime();
            }
            
            _dictResult.append(result);
            
            SentenceImpl sentence = (SentenceImpl)_dictResult.sentenceAt(0);
            if (sentence.size()>0) {
                // get the tokens for the incoming result and add them into the edit buffer
                ArrayList<Token> tokens = sentence.getTokens(sentStartTime, sentence.getEndTime());
                
                if (_items.size()>0) {
                    EditorItem item = _items.get(_items.size() - 1);
                    
                    if (item.getType() == Type.WHITE_SPACE) {
                        appendTokens(tokens, false);
                    }
                    else  if (item.getType() == Type.TOKEN) {
                        appendTokens(tokens, !((Token)item).hasNoSpaceAfterDirective());
                    }
                    else {
                        appendTokens(tokens, true);
                    }
                }
                else {
                    appendTokens(tokens, false);
                }
            }
        }
    }
    
    
    /**
     * Given a position in the edit buffer, determine the index into the items array
     * and the offset within the item at that index.
     * 
     *   @param pos The absolute position we need to map to the items array.
     *   @return RelativePosition object that will have both index and offset
     *           values based on the input position.
     */
    private RelativePosition getRelativePostion(long pos) throws IndexOutOfBoundsException {
        
        if (pos < 0) throw new IndexOutOfBoundsException("Position is less than 0!");
        
        RelativePosition relPos = new RelativePosition();
        long index = 0;
        
        for (int i = 0; i < _items.size(); i++) {
            EditorItem item = _items.get(i);
            
            // A position maps to the item whose half-open span contains it. Offset 0 means the
            // position is at the item's first character.
            if (pos >= index && pos < (index + item.length())) {
                relPos.index = i;
                relPos.offset = (int) (pos - index);
                return relPos;
            }
            
            // we haven't found and item for the position yet, so add the length of 
            // this item and keep looking
            index += item.length();
        }
        
        // Only a position exactly equal to the total length passes here. It maps past the last
        // item with offset 0, which callers use as an append point.
        if (pos != index) throw new IndexOutOfBoundsException("Position is greater than buffer length!");
        
        // this can happen if the cursor is after the last word in the buffer
        relPos.index = _items.size();
        relPos.offset = 0;
        
        return relPos;
    }

    /* Class RelativePosition */
    public class RelativePosition {
        public int index = 0;
        public int offset = 0;
    }
    
    /** 
     * Given a range in the edit buffer, determine a RelativeRange object
     * based on the start and end values. The RelativeRange object
     * will have two RelativePosition objects, one each for start/end
     * of the range
     */
    private RelativeRange getRelativeRange(long start, long end) throws IndexOutOfBoundsException {
        
        if (start < 0 || end < start) throw new IndexOutOfBoundsException("start is less than 0 or end is less than start!");
        
        RelativeRange range = new RelativeRange();
        long index = 0;
        
        for (int i = 0; i < _items.size(); i++) {
            EditorItem item = _items.get(i);
            
            if (start >= index && start < (index + item.length())) {
                range.start.index = i;
                range.start.offset = (int) (start - index);
            }
            
            // Returning once end is found leaves start at the values set earlier in the loop.
            // Because end is not less than start, start was always found in this item or an
            // earlier one.
            if (end >= index && end < (index + item.length())) {
                range.end.index = i;
                range.end.offset = (int) (end - index);
                return range;
            }
            
            index += item.length();
        }
        
        // these can happen if the the cursor is after the last word in the buffer
        if (start == index) {
            range.start.index = _items.size();
            range.start.offset = 0;
        }
        
        if (end == index) {
            range.end.index = _items.size();
            range.end.offset = 0;
        }

        // A start past the length makes end past the length too, so this single check also covers
        // start.
        if (end > index) throw new IndexOutOfBoundsException("end is greater than buffer length!");
        
        return range;
    }

    /**
     * Class RelativeRange
     */
    public class RelativeRange {
        public RelativePosition start = new RelativePosition();
        public RelativePosition end = new RelativePosition();
    }

    /**
     *  Class TimeRange
     */
    public class TimeRange {
        
        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
        
        public long start;
        public long end;
    }
    
    
    /**
     * Given a range in the edit buffer, determine a TimeRange object
     * based on the start and end values. The TimeRange object
     * will have the start/end times of the range, or -1 where no token was found
     */
    private TimeRange getTimeRange(long start, long end) {
        
        if (start < 0 || end < start) throw new IndexOutOfBoundsException("start is less than 0 or end is less than start!");
        
        // Either bound stays -1 when no token exists on the side that would supply it. The merge
        // method later fills such bounds from the sentence times.
        TimeRange range = new TimeRange(-1, -1);
        long index = 0;
        Token leftToken = null;
        Token firstTokenFromStart = null;
        Token lastTokenBeforeEnd = null;
        Token firstTokenFromEnd = null;
        
        int i = 0;
        while (i < _items.size()) {
            EditorItem item = _items.get(i);
            
            if (item.getType() == Type.TOKEN) {
                
                // The start time comes from the first token at or after start, or else from the
                // end of the last token before it. The end time comes from the last token starting
                // before end, or else from the start of the first token at or after end.
                if (index < start) {
                    leftToken = (Token)item;
                }
                
                if (index >= start && firstTokenFromStart == null) {
                    firstTokenFromStart = (Token)item;
                }
                
                if (index < end) {
                    lastTokenBeforeEnd = (Token)item;
                }
                
                // The loop stops at the first token at or after end, so index is not the full
                // length here. The bounds check below still holds, because end is not greater than
                // that token's start.
                if (index >= end ) {
                    firstTokenFromEnd = (Token)item;
                    break;
                }
            }
            index += item.length();
            
            i++;
        }
        
                
        if (end > index) throw new IndexOutOfBoundsException("end is greater than buffer length!");
        
        if (firstTokenFromStart != null) {
            range.start = firstTokenFromStart.getStartTime();
        } else if (leftToken != null) {
            range.start = leftToken.getEndTime();
        }
        
        if (lastTokenBeforeEnd != null) {
            range.end = lastTokenBeforeEnd.getEndTime();
        }
        else if (firstTokenFromEnd != null) {
            range.end = firstTokenFromEnd.getStartTime();
       }
        
        return range;
    }
    
    
    
    /**
     * Append tokens at the end of the buffer.
     * 
     * @param list Tokens to append.
     * @param spaceFirst Whether a space may be placed before the first token.
     */
    private void appendTokens(List<? extends Token> list, boolean spaceFirst) {
        insertTokens(_items.size(), list, spaceFirst);
    }
    
    /**
     * Insert tokens at the given item index, adding white space between them
     * as their spacing directives require. Stops at a token longer than the maximum size.
     * 
     * @param index Item index to insert at.
     * @param inputList Tokens to insert.
     * @param spaceFirst Whether a space may be placed before the first token.
     */
     private void insertTokens(int index, List<? extends Token> inputList, boolean spaceFirst) {
         // curTokenSpaceAfter starts as !spaceFirst so that the first token follows the same rule
         // as later ones.
         boolean curTokenSpaceAfter = !spaceFirst;
         boolean nextTokenSpaceBefore;
         
        if (null == inputList) return;

        int i=0;
        while(i<inputList.size()) {
            TokenImpl t = (TokenImpl) inputList.get(i);            
            nextTokenSpaceBefore = t.hasNoSpaceBeforeDirective();

            long size = 0;
            size += t.length();
            // A token longer than _maxSize ends the insertion, and it and all later tokens are
            // dropped. Tokens already inserted stay in place.
            if (size > _maxSize) return;
            
            // A space goes between two tokens only when neither the previous token forbids a space
            // after it nor the next token forbids one before it.
            if ( (!nextTokenSpaceBefore) && (!curTokenSpaceAfter)) {
                _items.add(index++, new Word(" ", Type.WHITE_SPACE));
            }

            _items.add(index++, t);
            curTokenSpaceAfter = t.hasNoSpaceAfterDirective();
            i++;
        }
    }

    private void insertItemsAtIndex(int index, ArrayList<EditorItem> itemList) {               
        _items.addAll(index, itemList);
    }

    private int splitItemAt(long position) {
        RelativePosition pos = getRelativePostion(position);
        if (pos.offset == 0) return pos.index;
        String text = _items.get(pos.index).toString();
        _items.set(pos.index, new Word(text.substring(0, pos.offset), Type.WORD));
        _items.add(pos.index + 1, new Word(text.substring(pos.offset), Type.WORD));
        return pos.index + 1;
    }
    
    public void replaceItems(long start, long end, ArrayList<EditorItem> itemList) {
        RelativePosition pos = getRelativePostion(start);
        
        delete(start, end);
        
        // The position is taken before the deletion. With a nonzero offset the item holding start
        // is split there after the deletion, so the new items go at the cut point.
        if (pos.offset == 0) {
            insertItemsAtIndex(pos.index, itemList);
        } else {
            insertItemsAtIndex(splitItemAt(start), itemList);
        }
    }

    /**
     * Update current stamp of edit buffer.
     */
    private void updateStamp() { _stamp++; }
    
    /**
     * Compare locally cached stamp with the given stamp.
     * 
     * @param stamp Stamp which was obtained earlier from this buffer.
     * 
     * @return True if same, otherwise return false.
     */
    public boolean compareStamp(long stamp) { return (stamp == _stamp); }
    
    /**
     * Build AlterChoices object for selected range.
     * 
     * @param start Start position(inclusive) of the choice.
     * @param end End position(exclusive) of the choice.
     * @return An AlterChoices object for the selected range.
     */
    private AlterChoices buildAlterChoices(long start, long end) {
        
        // create a position object with information relative to the items
        RelativePosition startPos = getRelativePostion(start);
        RelativePosition endPos = getRelativePostion(end);
        
        int startIndex = 0;
        int endIndex = 0;
        
        // The current stamp is recorded so that compareStamp can tell whether the buffer changed
        // after these choices were built. Every change bumps the stamp, including one made while
        // replacing.
        AlterChoicesImpl choices = new AlterChoicesImpl(this, _dictResult.size(), start, end, _stamp);

        // offset will always be either 0 or it will be an internal offset
        // we don't need to call toString and substring unless it is the
        // internal offset case
        if (startPos.offset != 0) {
            startIndex = startPos.index + 1;
            String overlappingItem = _items.get(startPos.index).toString();
            String selectedRange = (endPos.index == startPos.index)
                    ? overlappingItem.substring(startPos.offset, endPos.offset)
                    : overlappingItem.substring(startPos.offset);
            
            choices.addEntry(new Word(selectedRange, Type.WORD));
       }
        else {
            startIndex = startPos.index;
        }
        
        endIndex = endPos.index;
        
        for (int i=startIndex; i<=endIndex-1; i++) {
            EditorItem item = _items.get(i);
            Type itemType = item.getType();
            
            switch (itemType) {
               case WORD:
               {
                   choices.addEntry(_items.get(i));
                   break;
               }
               case WHITE_SPACE:
               {
                   choices.addEntry(_items.get(i));
                   break;
               }
               // A token contributes every sentence's tokens that fall within its time span, keyed
               // by sentence index, rather than the token itself.
               case TOKEN:
               {
                   Token token = (Token)_items.get(i);
                   
                   for (int j=0; j<_dictResult.size(); j++) {                       
                       ArrayList<Token> tokens = ((SentenceImpl)_dictResult.sentenceAt(j)).getTokens(token.getStartTime(), token.getEndTime());
    
                       if (!tokens.isEmpty()) {
                           choices.addTokens(j, tokens);
                       }
                   }
                   break;
               }
               default:
                   break;
            }
        }
        
        if (endPos.offset != 0 && startIndex <= endIndex) {
            // only deal with the word, we don't need to deal with any insertions for an alternative
            String overlappingItem = _items.get(endPos.index).toString();
            String selectedRange = overlappingItem.substring(0, endPos.offset);
            
            choices.addEntry(new Word(selectedRange, Type.WORD));
        }
        
        choices.removeDuplicates();
        
        return choices;
    }
    
    private ArrayList<EditorItem> _items;
    private DictationResult _dictResult;
    
    private final long _maxSize;
    private long _stamp = 0;
}
