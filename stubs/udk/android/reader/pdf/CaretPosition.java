// Stand-in for the PDF engine's udk.android.reader.pdf.CaretPosition (proprietary engine, not served):
// a place in a page's text, as a word index and a character index in that word.
package udk.android.reader.pdf;

public class CaretPosition {
    public int wordIndex;
    public int charIndex;

    public CaretPosition(int wordIndex, int charIndex) {
        this.wordIndex = wordIndex;
        this.charIndex = charIndex;
    }

    public CaretPosition startInWord() {
        return new CaretPosition(wordIndex, 0);
    }

    /** The ranges of PDF clamp the character index to the word's length. */
    public CaretPosition endInWord() {
        return new CaretPosition(wordIndex, Integer.MAX_VALUE);
    }
}
