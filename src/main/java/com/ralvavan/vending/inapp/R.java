package com.ralvavan.vending.inapp;

public final class R
{
	public static final class layout
	{
		public static final int main = 0x7f030009;
	}

	public static final class string
	{
		public static final int app_name = 0x7f060021;
		public static final int debugtools_mail_header = 0x7f060023;
		public static final int debugtools_mail_subject = 0x7f060022;
		public static final int hello = 0x7f060020;
	}

	public static final class style
	{
		public static final int AppTheme = 0x7f070003;
	}

	public static final class drawable
	{
		public static final int ic_action_search = 0x7f020093;
		public static final int ic_launcher = 0x7f020095;
		public static final int icon = 0x7f020098;
	}
}
