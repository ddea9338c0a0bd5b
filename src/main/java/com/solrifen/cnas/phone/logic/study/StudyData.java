/*
 * Keeps an ordered playlist of study items and a cursor into it. Each item is stored as a tag
 * string such as "lecture-12" or "chapter-3". addLecture and addChapter append the tag to list and
 * file the object under the same tag, so the getters can turn a tag back into its Lecture or
 * Chapter. make moves point to a given item's position, and the getCur methods read at point.
 * cList only collects tags, and clean leaves it untouched.
 */
package com.solrifen.cnas.phone.logic.study;

import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.Lecture;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class StudyData {
	
	public List<String> list = new LinkedList<String>();
	public List<String> cList = new LinkedList<String>();
	public int point = 0;
	
	private HashMap<String, Lecture> lecMap = new HashMap<String, Lecture>();
	private HashMap<String, Chapter> chaMap = new HashMap<String, Chapter>();
	
	public void addLecture(Lecture lecture) {
		list.add("lecture-" + lecture.lectureId);
		lecMap.put("lecture-" + lecture.lectureId, lecture);
	}
	
	public void addChapter(Chapter chapter) {
		list.add("chapter-" + chapter.chapterId);
		chaMap.put("chapter-" + chapter.chapterId, chapter);
	}
	
	public void addChangeLecture(long lectureId) {
		cList.add("lecture-" + lectureId);
	}
	
	public void addChangeChapter(long chapterId) {
		cList.add("chapter-" + chapterId);
	}
	
	public void make(Lecture lecture) {
		String tag = "lecture-" + lecture.lectureId;
		// Linear scan for the first matching tag; if nothing matches, point keeps its previous
		// value.
		for (int i = 0; i < list.size(); i++) {
			if (tag.equals(list.get(i))) {
				point = i;
				break;
			}
		}
	}
	
	public void make(Chapter chapter) {
		String tag = "chapter-" + chapter.chapterId;
		for (int i = 0; i < list.size(); i++) {
			if (tag.equals(list.get(i))) {
				point = i;
				break;
			}
		}
	}
	
	public void clean() {
		list.clear();
		lecMap.clear();
		chaMap.clear();
		point = 0;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when list is empty, including right after clean.
	 */
	public String getCur() {
		return list.get(point);
	}
	
	public String getTag(int idx) {
		return list.get(idx);
	}
	
	public Lecture getCurLecture() {
		// Returns null when the current tag is a chapter, because chapter tags are only stored in
		// chaMap; getCurChapter is the mirror case.
		return lecMap.get(list.get(point));
	}
	
	public Lecture getLecture(String tag) {
		return lecMap.get(tag);
	}
	
	public Chapter getChapter(String tag) {
		return chaMap.get(tag);
	}
	
	public Chapter getCurChapter() {
		return chaMap.get(list.get(point));
	}
}
