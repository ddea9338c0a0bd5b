/*
 * Plain record of a school's id, name and URL, set field by field or through the constructor.
 */
package com.solrifen.cnas.phone.entity.school;

public class School {
	public long schoolId;
	public String schoolName;
	public String schoolUrl;
	
	public School() {
	}
	public School(long schoolId, String schoolName, String schoolUrl) {
		this.schoolId = schoolId;
		this.schoolName = schoolName;
		this.schoolUrl = schoolUrl;
	}
}
