package org.quatetix.micorprovider;

public final class R {
	public static final class attr {
		/** <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
		or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
		@attr description
		*/
		public static final int actionBarMode=0x7f01000e;
		/** <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
		or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
		@attr description
		*/
		public static final int actionBarTitle=0x7f01000d;
	}
	public static final class anim {
		public static final int anim_large_rotate=0x7f040000;
		public static final int anim_normal_rotate=0x7f040001;
		public static final int anim_small_rotate=0x7f040002;
		public static final int common_loading=0x7f040003;
	}
	public static final class color {
		public static final int common_loading_failed_font=0x7f070006;
		public static final int common_loading_refresh_font=0x7f070007;
		public static final int common_loading_text_font=0x7f070008;
		public static final int common_progress_text_font=0x7f070009;
		public static final int common_toast_font=0x7f07000a;
	}
	public static final class dimen {
		public static final int dp_10=0x7f050459;
		public static final int dp_12=0x7f05045a;
		public static final int dp_16=0x7f05045b;
		public static final int dp_2=0x7f05045c;
		public static final int dp_20=0x7f05045d;
		public static final int dp_32=0x7f05045e;
		public static final int dp_36=0x7f05045f;
		public static final int dp_4=0x7f050460;
		public static final int dp_40=0x7f050461;
		public static final int dp_50=0x7f050462;
		public static final int dp_8=0x7f050463;
		public static final int sp_10=0x7f050472;
		public static final int sp_11=0x7f050473;
		public static final int sp_12=0x7f050474;
		public static final int sp_13=0x7f050475;
		public static final int sp_14=0x7f050476;
		public static final int sp_15=0x7f050477;
		public static final int sp_16=0x7f050478;
		public static final int sp_17=0x7f050479;
		public static final int sp_18=0x7f05047a;
		public static final int sp_19=0x7f05047b;
		public static final int sp_20=0x7f05047c;
		public static final int sp_22=0x7f05047d;
		public static final int sp_24=0x7f05047e;
	}
	public static final class drawable {
		public static final int common_bg_loading_page=0x7f02009b;
		public static final int common_bg_progress_layout=0x7f02009c;
		public static final int common_icon_default=0x7f020011;
		public static final int common_icon_failed=0x7f020012;
		public static final int common_image_default=0x7f020013;
		public static final int common_image_failed=0x7f020014;
		public static final int common_image_loading=0x7f020015;
		public static final int common_loading=0x7f020016;
		public static final int common_page_failed=0x7f020017;
		public static final int common_page_loading=0x7f020018;
		public static final int common_progress_loading=0x7f020019;
		public static final int ic_launcher=0x7f02002f;
		public static final int large_icon=0x7f020044;
		public static final int loading_image=0x7f020050;
		public static final int normal_icon=0x7f020073;
		public static final int small_icon=0x7f020081;
	}
	public static final class id {
		public static final int action_bar=0x7f080000;
		public static final int common_action_button_layout=0x7f08006e;
		public static final int common_action_icon=0x7f08006f;
		public static final int common_action_title=0x7f08006d;
		public static final int common_bar_layout=0x7f08006c;
		public static final int common_xexpandlistview=0x7f080070;
		public static final int common_xlistview=0x7f080074;
		public static final int content_image=0x7f080080;
		public static final int failed_layout=0x7f08007b;
		public static final int failed_message_text=0x7f08007c;
		public static final int gallery_indicator=0x7f080072;
		public static final int large_icon=0x7f080103;
		public static final int layout_empty_view=0x7f080075;
		public static final int loading_icon=0x7f080078;
		public static final int loading_layout=0x7f080077;
		public static final int loading_progress=0x7f080079;
		public static final int loading_text=0x7f08007a;
		public static final int main=0x7f08000c;
		public static final int none=0x7f08000a;
		public static final int normal_icon=0x7f080104;
		public static final int pager_images=0x7f080071;
		public static final int progress_image=0x7f08007f;
		public static final int progress_layout=0x7f08007e;
		public static final int progress_msg=0x7f080081;
		public static final int refresh_btn=0x7f08007d;
		public static final int secondary=0x7f08000d;
		public static final int small_icon=0x7f080102;
		public static final int tag=0x7f080003;
		public static final int tv_empty_message=0x7f080076;
		public static final int txt_indicator=0x7f080073;
		public static final int viewholder=0x7f080004;
	}
	public static final class layout {
		public static final int common_action_bar=0x7f030009;
		public static final int common_expand_list_layout=0x7f03000a;
		public static final int common_fullscreen_images_layout=0x7f03000b;
		public static final int common_list_layout=0x7f03000c;
		public static final int common_loading_layout=0x7f03000d;
		public static final int common_progress_layout=0x7f03000e;
		public static final int common_toast=0x7f03000f;
		public static final int loading_fail_icon=0x7f030020;
		public static final int loading_icon=0x7f030021;
		public static final int main_activity=0x7f030023;
	}
	public static final class string {
		public static final int app_name=0x7f090004;
		public static final int common_click_refresh=0x7f09000c;
		public static final int common_click_reload=0x7f09000d;
		public static final int common_failed_network_disconnect=0x7f09000e;
		public static final int common_load_more=0x7f09000f;
		public static final int common_progress_loading=0x7f090010;
		public static final int common_second_click_exit=0x7f090011;
		public static final int common_wait_loading=0x7f090012;
	}
	public static final class style {
		public static final int Common_ExpendListview=0x7f060002;
		public static final int Common_GridView=0x7f060003;
		public static final int Common_Listview=0x7f060004;
		public static final int Common_Loading_widget=0x7f060005;
	}
	public static final class styleable {
		/** Attributes that can be used with a ActionBar.
	       <p>Includes the following attributes:</p>
	       <table>
	       <colgroup align="left" />
	       <colgroup align="left" />
	       <tr><th>Attribute</th><th>Description</th></tr>
	       <tr><td><code>{@link #ActionBar_actionBarMode org.quatetix.micorprovider:actionBarMode}</code></td><td></td></tr>
	       <tr><td><code>{@link #ActionBar_actionBarTitle org.quatetix.micorprovider:actionBarTitle}</code></td><td></td></tr>
	       </table>
	       @see #ActionBar_actionBarMode
	       @see #ActionBar_actionBarTitle
	     */
		public static final int[] ActionBar = {
			0x7f01000d, 0x7f01000e
		};
		/**
	  <p>This symbol is the offset where the {@link org.quatetix.micorprovider.R.attr#actionBarMode}
  attribute's value can be found in the {@link #ActionBar} array.
	  @attr name org.quatetix.micorprovider:actionBarMode
	  */
		public static final int ActionBar_actionBarMode = 1;
		/**
	  <p>This symbol is the offset where the {@link org.quatetix.micorprovider.R.attr#actionBarTitle}
  attribute's value can be found in the {@link #ActionBar} array.


  <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
	  @attr name org.quatetix.micorprovider:actionBarTitle
	  */
		public static final int ActionBar_actionBarTitle = 0;
	};
}
