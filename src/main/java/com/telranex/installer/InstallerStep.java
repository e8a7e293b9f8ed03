package com.telranex.installer;

import javax.swing.JPanel;

public interface InstallerStep {
	String ACCEPT = "Accept";
	String NEXT = "Next";
	String PREVIOUS = "Previous";

	/**
	 * Step ID unique within this installer
	 */
	String getId();

	/**
	 * The Content for this step
	 */
	public JPanel getContent();

	/**
	 * Called if the user hits next in the wizard
	 */
	public abstract void next();

	/**
	 * Called if the user hits previous in the wizard
	 */
	public abstract void previous();

	/**
	 * Should the next button be enabled?
	 */
	public boolean hasNext();

	/**
	 * Should the previous button be enabled?
	 */
	public boolean hasPrevious();

	/**
	 * Text to be written on previous button
	 */
	public String getPreviousText();

	/**
	 * Text to be written on next button
	 */
	public String getNextText();

	/**
	 * Instructional text to be displayed for user on top of content display panel
	 */
	public String getInstructionalText();
}
