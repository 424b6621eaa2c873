/*
 * Carries a portal user's account fields. Lombok generates getters and chained setters, so a user
 * can be built in one expression.
 */
package com.esri.arcgis.portal.admin.core.security;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A portal user, such as the initial administrator of a new site.
 */
@Getter
@Setter
@Accessors(chain = true)
public class User {

	public enum UserLevel {
		LEVEL1, LEVEL2
	}

	private String username;
	private String password;
	private String fullName;
	private String firstName;
	private String lastName;
	private String email;
	private String description;
	/**
	 * Index of the chosen security question; it is 0 when never set.
	 */
	private int securityQuestionIdx;
	private String securityQuestionAnswer;
	private UserLevel userLevel;
}
