/*
 * Serializable model of a popup. ZEDITUserManager fills it from a JSON response with Gson.
 * Message, title and button labels are maps keyed by language. Each lookup tries the requested
 * language, then the "DEFAULT_LANG" entry, and returns null when neither is present.
 */
package com.selsaria.viewerplus.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ZEDITPopup implements Serializable {

	public HashMap<String, String> messageText;

	public HashMap<String, String> titleLabel;

	public ArrayList<Button> buttons;

	public Presentation presentation;

	public class Presentation implements Serializable {
		String messageColor;
		String titleColor;
	}

	/**
	 * On a new instance the maps are null, so this throws a NullPointerException unless the maps
	 * were filled first.
	 */
	public String getMessageText(String lang) {
		String ret = messageText.get(lang);
		if (ret == null)
			ret = messageText.get("DEFAULT_LANG");
		return ret;
	}

	public String getTitleLabel(String lang) {
		String ret = titleLabel.get(lang);
		if (ret == null)
			ret = titleLabel.get("DEFAULT_LANG");
		return ret;
	}

	public class Button implements Serializable {
		public Action action;

		public HashMap<String, String> label;

		/**
		 * This is a string map; it is not an instance of the nested PresentationButton class of
		 * the same name.
		 */
		public HashMap<String, String> PresentationButton;

		public String getLabel(String lang) {
			String ret = label.get(lang);
			if (ret == null)
				ret = label.get("DEFAULT_LANG");
			return ret;
		}

		public String getAction() {
			return action.type;
		}

		public String getDefinition() {
			// Returns the action definition's "URL" entry, or null when that key is absent.
			return action.definition.get("URL");
		}
	}

	public class Action implements Serializable {
		String type;

		public HashMap<String, String> definition;
	}

	public class PresentationButton implements Serializable {

		String labelColor;
		String backgroundColor;

	}

}
