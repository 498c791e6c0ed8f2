/*
 * A plain holder for one command's fields as CommandListParser reads them from a Command element,
 * one setter per child tag. Nothing is validated: unset ints stay 0, strings null and the boolean
 * false. The getters for character class, quantifier, name, label and message type take an
 * argument that is not read; they return the stored field.
 */
package com.evlavo.mercedesbenskey.datautils;

/**
 * Command parmeters container class
 *
 */
public class CommandData {

	/**
	 * Zero when the MethodId text was not a number; commands with no MethodId element at all are
	 * never added to the list.
	 */
	private int mMethodID; // Method ID
	private String mMethodName; // Method name
	private String mMethodLabel; // Method label
	private int mFieldOrder; // Field order
	private String mPrompt; // Prompt value
	/**
	 * Filled by getTagBoolean, so only the text "true" in any case gives true.
	 */
	private boolean mAllowFreeValue; // Allow free values
	private int mNumSelectionVals; // Number of selection values
	/**
	 * Start and length are kept as raw text and never parsed into numbers.
	 */
	private String mStart; // Start index of command
	private String mLength; // Command length
	/**
	 * Holds the Value tag's text, reached through setParameters and getParameters.
	 */
	private String mValue; // Command values
	private String mCharClass; // Character class
	private String mQuantifier; // Quantifier
	private String mName; // Parameter name
	private String mLabel; // Parameter label
	private int mMessageType;

	/**
	 * A no-argument constructor so fields can be filled one by one by the parser.
	 */
	@SuppressWarnings("unused")
	public CommandData() {

	}

	public void setMethodID(int methodID) {
		mMethodID = methodID;
	}

	public void setMethodName(String methodName) {
		mMethodName = methodName;
	}

	public void setMethodLabel(String methodLabel) {
		mMethodLabel = methodLabel;
	}

	public void setFieldOrder(int order) {
		mFieldOrder = order;
	}

	public void setPrompt(String prompt) {
		mPrompt = prompt;
	}

	public void setAllowFreeValue(boolean allow) {
		mAllowFreeValue = allow;
	}

	public void setNumberSelectionValues(int num) {
		mNumSelectionVals = num;
	}

	public void setStart(String start) {
		mStart = start;
	}

	public void setLength(String length) {
		mLength = length;
	}

	public void setParameters(String params) {
		mValue = params;
	}

	public void setCharacterClass(String charClass) {
		mCharClass = charClass;
	}

	public void setQuantifier(String quantifier) {
		mQuantifier = quantifier;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public void setMessageType(int type) {
		mMessageType = type;
	}

	public int getMethodID() {
		return mMethodID;
	}

	public String getMethodName() {
		return mMethodName;
	}

	public String getMethodLabel() {
		return mMethodLabel;
	}

	public int getFieldOrder() {
		return mFieldOrder;
	}

	public String getPrompt() {
		return mPrompt;
	}

	public boolean getAllowFreeValue() {
		return mAllowFreeValue;
	}

	public int getNumberSelectionValues() {
		return mNumSelectionVals;
	}

	public String getStart() {
		return mStart;
	}

	public String getLength() {
		return mLength;
	}

	public String getParameters() {
		return mValue;
	}

	/**
	 * The argument is ignored; the value stored by setCharacterClass is returned.
	 */
	public String getCharacterClass(String charClass) {
		return mCharClass;
	}

	public String getQuantifier(String quantifier) {
		return mQuantifier;
	}

	public String getName(String name) {
		return mName;
	}

	public String getLabel(String label) {
		return mLabel;
	}

	public int getMessageType(int type) {
		return mMessageType;
	}

}
