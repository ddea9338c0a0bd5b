/*
 * One answer option of a test quiz, shaped by question kind: content with a correctness flag,
 * content with a sort order, or a left/right pair of text and image URLs. idx is the option's
 * position in its quiz and sets the letter shown by toString. toPrintSort and toPrint give debug
 * strings for the sort and pair variants.
 */
package com.solrifen.cnas.phone.entity.test;

import android.text.Html;

public class Option {
	public int idx;
	public String content;
	public boolean isCorret;

	public int order;
	public String contentA;
	public String imgUrlA;
	public String contentB;
	public String imgUrlB;

	public Option(int idx) {
		super();
		this.idx = idx;
	}
	public Option(String content, boolean isCorret) {
		super();
		this.content = content;
		this.isCorret = isCorret;
	}

	public Option(int idx, String content, int order) {
		super();
		this.idx = idx;
		this.content = content;
		this.order = order;
	}
	public Option(String contentA, String imgUrlA) {
		super();
		this.contentA = contentA;
		this.imgUrlA = imgUrlA;
	}
	public Option(String contentA, String imgUrlA, String contentB,
			String imgUrlB) {
		super();
		this.contentA = contentA;
		this.imgUrlA = imgUrlA;
		this.contentB = contentB;
		this.imgUrlB = imgUrlB;
	}
	
	@Override
	public String toString() {
		// Adding 65 turns the position into an ASCII capital letter: idx 0 gives 'A' and idx 2
		// gives 'C'. Only options with a positive order show their content, with HTML markup
		// stripped by Html.fromHtml.
		char idxC = (char) (idx + 65);
		return order > 0 ? idxC + "." + Html.fromHtml(content).toString() : idxC + "." + super.toString();
	}
	
	public String toPrintSort() {
		return "content= " + content + ", order= " + order + "; ";
	}
	public String toPrint() {
		return "contentA= " + contentA+ ", contentB= " + contentB + "; ";
	}
}
