package net.qualelio.openvpn.client.screens.serverslist;

public enum QualeLioServerSorting {
	Custom_First("sorting-custom"),
	Alphabetical("sorting-alphabetical"),
	Reverse_Alphabetical("sorting-reverse-alphabetical"),
	Usage("sorting-usage"),
	Proximity("sorting-proximity");

	/**
	 * The key string is separate from the constant name, so renaming a constant keeps its key.
	 */
	public String key;

	QualeLioServerSorting(String key) {
		this.key = key;
	}

	/**
	 * The key of a sorting kept as an int code (ordinal plus one).
	 */
	public static String getKey(int code) {
		return values()[code - 1].key;
	}
}
