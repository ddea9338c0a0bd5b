/*
 * Province model: code, name, and a schools list the constructor creates empty so parsers can
 * append to it.
 */
package com.solrifen.cnas.phone.entity.school;

import java.util.ArrayList;
import java.util.List;

public class Province {
	public String provinceCode;
	public String provinceName;
	public List<School> schools;
	
	public Province() {
		schools = new ArrayList<School>();
	}
}
