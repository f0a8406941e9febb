package no.lanbefen.areader;

public final class R {
    public static final class styleable {
        /** Attributes that can be used with a AppTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatButtonStyle no.lanbefen.areader:actionbarCompatButtonStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatLogoStyle no.lanbefen.areader:actionbarCompatLogoStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatProgressIndicatorStyle no.lanbefen.areader:actionbarCompatProgressIndicatorStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatSeparatorStyle no.lanbefen.areader:actionbarCompatSeparatorStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_actionbarCompatTextStyle no.lanbefen.areader:actionbarCompatTextStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_textHeaderMaxLines no.lanbefen.areader:textHeaderMaxLines}</code></td><td></td></tr>
           <tr><td><code>{@link #AppTheme_trackAbstractMaxLines no.lanbefen.areader:trackAbstractMaxLines}</code></td><td></td></tr>
           </table>
           @see #AppTheme_actionbarCompatButtonStyle
           @see #AppTheme_actionbarCompatLogoStyle
           @see #AppTheme_actionbarCompatProgressIndicatorStyle
           @see #AppTheme_actionbarCompatSeparatorStyle
           @see #AppTheme_actionbarCompatTextStyle
           @see #AppTheme_textHeaderMaxLines
           @see #AppTheme_trackAbstractMaxLines
         */
        public static final int[] AppTheme = {
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#actionbarCompatButtonStyle}
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name no.lanbefen.areader:actionbarCompatButtonStyle
        */
        public static final int AppTheme_actionbarCompatButtonStyle = 0;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#actionbarCompatLogoStyle}
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name no.lanbefen.areader:actionbarCompatLogoStyle
        */
        public static final int AppTheme_actionbarCompatLogoStyle = 3;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#actionbarCompatProgressIndicatorStyle}
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name no.lanbefen.areader:actionbarCompatProgressIndicatorStyle
        */
        public static final int AppTheme_actionbarCompatProgressIndicatorStyle = 1;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#actionbarCompatSeparatorStyle}
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name no.lanbefen.areader:actionbarCompatSeparatorStyle
        */
        public static final int AppTheme_actionbarCompatSeparatorStyle = 2;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#actionbarCompatTextStyle}
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name no.lanbefen.areader:actionbarCompatTextStyle
        */
        public static final int AppTheme_actionbarCompatTextStyle = 4;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#textHeaderMaxLines}
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name no.lanbefen.areader:textHeaderMaxLines
        */
        public static final int AppTheme_textHeaderMaxLines = 5;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#trackAbstractMaxLines}
          attribute's value can be found in the {@link #AppTheme} array.
          @attr name no.lanbefen.areader:trackAbstractMaxLines
        */
        public static final int AppTheme_trackAbstractMaxLines = 6;
        /** Attributes that can be used with a AuthenticateButtonFragmentArguments.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AuthenticateButtonFragmentArguments_layout_id no.lanbefen.areader:layout_id}</code></td><td></td></tr>
           <tr><td><code>{@link #AuthenticateButtonFragmentArguments_optional_click_view_id no.lanbefen.areader:optional_click_view_id}</code></td><td></td></tr>
           </table>
           @see #AuthenticateButtonFragmentArguments_layout_id
           @see #AuthenticateButtonFragmentArguments_optional_click_view_id
         */
        public static final int[] AuthenticateButtonFragmentArguments = {
            0x7f01001c, 0x7f01001d
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#layout_id}
          attribute's value can be found in the {@link #AuthenticateButtonFragmentArguments} array.
          @attr name no.lanbefen.areader:layout_id
        */
        public static final int AuthenticateButtonFragmentArguments_layout_id = 0;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#optional_click_view_id}
          attribute's value can be found in the {@link #AuthenticateButtonFragmentArguments} array.
          @attr name no.lanbefen.areader:optional_click_view_id
        */
        public static final int AuthenticateButtonFragmentArguments_optional_click_view_id = 1;
        /** Attributes that can be used with a DemoItemFragmentArguments.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #DemoItemFragmentArguments_demo_catalog no.lanbefen.areader:demo_catalog}</code></td><td></td></tr>
           <tr><td><code>{@link #DemoItemFragmentArguments_demo_customer no.lanbefen.areader:demo_customer}</code></td><td></td></tr>
           </table>
           @see #DemoItemFragmentArguments_demo_catalog
           @see #DemoItemFragmentArguments_demo_customer
         */
        public static final int[] DemoItemFragmentArguments = {
            0x7f01001a, 0x7f01001b
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#demo_catalog}
          attribute's value can be found in the {@link #DemoItemFragmentArguments} array.
          @attr name no.lanbefen.areader:demo_catalog
        */
        public static final int DemoItemFragmentArguments_demo_catalog = 1;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#demo_customer}
          attribute's value can be found in the {@link #DemoItemFragmentArguments} array.
          @attr name no.lanbefen.areader:demo_customer
        */
        public static final int DemoItemFragmentArguments_demo_customer = 0;
        /** Attributes that can be used with a FullRSSTabBarItem.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #FullRSSTabBarItem_check_access no.lanbefen.areader:check_access}</code></td><td></td></tr>
           <tr><td><code>{@link #FullRSSTabBarItem_full_rss_url no.lanbefen.areader:full_rss_url}</code></td><td></td></tr>
           </table>
           @see #FullRSSTabBarItem_check_access
           @see #FullRSSTabBarItem_full_rss_url
         */
        public static final int[] FullRSSTabBarItem = {
            0x7f010018, 0x7f010019
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#check_access}
          attribute's value can be found in the {@link #FullRSSTabBarItem} array.
          @attr name no.lanbefen.areader:check_access
        */
        public static final int FullRSSTabBarItem_check_access = 1;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#full_rss_url}
          attribute's value can be found in the {@link #FullRSSTabBarItem} array.
          @attr name no.lanbefen.areader:full_rss_url
        */
        public static final int FullRSSTabBarItem_full_rss_url = 0;
        /** Attributes that can be used with a HtmlButtonArguments.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #HtmlButtonArguments_action_url no.lanbefen.areader:action_url}</code></td><td></td></tr>
           <tr><td><code>{@link #HtmlButtonArguments_button_id no.lanbefen.areader:button_id}</code></td><td></td></tr>
           <tr><td><code>{@link #HtmlButtonArguments_drawable no.lanbefen.areader:drawable}</code></td><td></td></tr>
           <tr><td><code>{@link #HtmlButtonArguments_open_external no.lanbefen.areader:open_external}</code></td><td></td></tr>
           </table>
           @see #HtmlButtonArguments_action_url
           @see #HtmlButtonArguments_button_id
           @see #HtmlButtonArguments_drawable
           @see #HtmlButtonArguments_open_external
         */
        public static final int[] HtmlButtonArguments = {
            0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#action_url}
          attribute's value can be found in the {@link #HtmlButtonArguments} array.
          @attr name no.lanbefen.areader:action_url
        */
        public static final int HtmlButtonArguments_action_url = 0;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#button_id}
          attribute's value can be found in the {@link #HtmlButtonArguments} array.
          @attr name no.lanbefen.areader:button_id
        */
        public static final int HtmlButtonArguments_button_id = 3;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#drawable}
          attribute's value can be found in the {@link #HtmlButtonArguments} array.
          @attr name no.lanbefen.areader:drawable
        */
        public static final int HtmlButtonArguments_drawable = 2;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#open_external}
          attribute's value can be found in the {@link #HtmlButtonArguments} array.
          @attr name no.lanbefen.areader:open_external
        */
        public static final int HtmlButtonArguments_open_external = 1;
        /** Attributes that can be used with a RSSListFragmentArguments.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #RSSListFragmentArguments_rss_url no.lanbefen.areader:rss_url}</code></td><td></td></tr>
           </table>
           @see #RSSListFragmentArguments_rss_url
         */
        public static final int[] RSSListFragmentArguments = {
            0x7f010011
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#rss_url}
          attribute's value can be found in the {@link #RSSListFragmentArguments} array.
          @attr name no.lanbefen.areader:rss_url
        */
        public static final int RSSListFragmentArguments_rss_url = 0;
        /** Attributes that can be used with a ScrollLayout.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ScrollLayout_childHeight no.lanbefen.areader:childHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #ScrollLayout_childWidth no.lanbefen.areader:childWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #ScrollLayout_labelerClass no.lanbefen.areader:labelerClass}</code></td><td></td></tr>
           <tr><td><code>{@link #ScrollLayout_labelerFormat no.lanbefen.areader:labelerFormat}</code></td><td></td></tr>
           </table>
           @see #ScrollLayout_childHeight
           @see #ScrollLayout_childWidth
           @see #ScrollLayout_labelerClass
           @see #ScrollLayout_labelerFormat
         */
        public static final int[] ScrollLayout = {
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#childHeight}
          attribute's value can be found in the {@link #ScrollLayout} array.
          @attr name no.lanbefen.areader:childHeight
        */
        public static final int ScrollLayout_childHeight = 3;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#childWidth}
          attribute's value can be found in the {@link #ScrollLayout} array.
          @attr name no.lanbefen.areader:childWidth
        */
        public static final int ScrollLayout_childWidth = 2;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#labelerClass}
          attribute's value can be found in the {@link #ScrollLayout} array.
          @attr name no.lanbefen.areader:labelerClass
        */
        public static final int ScrollLayout_labelerClass = 0;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#labelerFormat}
          attribute's value can be found in the {@link #ScrollLayout} array.
          @attr name no.lanbefen.areader:labelerFormat
        */
        public static final int ScrollLayout_labelerFormat = 1;
        /** Attributes that can be used with a ShelvesView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ShelvesView_shelfBackground no.lanbefen.areader:shelfBackground}</code></td><td></td></tr>
           </table>
           @see #ShelvesView_shelfBackground
         */
        public static final int[] ShelvesView = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#shelfBackground}
          attribute's value can be found in the {@link #ShelvesView} array.
          @attr name no.lanbefen.areader:shelfBackground
        */
        public static final int ShelvesView_shelfBackground = 0;
        /** Attributes that can be used with a SliderContainer.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #SliderContainer_independent no.lanbefen.areader:independent}</code></td><td></td></tr>
           </table>
           @see #SliderContainer_independent
         */
        public static final int[] SliderContainer = {
            0x7f01000c
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#independent}
          attribute's value can be found in the {@link #SliderContainer} array.
          @attr name no.lanbefen.areader:independent
        */
        public static final int SliderContainer_independent = 0;
        /** Attributes that can be used with a StructureEditionArguments.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #StructureEditionArguments_width no.lanbefen.areader:width}</code></td><td></td></tr>
           </table>
           @see #StructureEditionArguments_width
         */
        public static final int[] StructureEditionArguments = {
            0x7f010022
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#width}
          attribute's value can be found in the {@link #StructureEditionArguments} array.
          @attr name no.lanbefen.areader:width
        */
        public static final int StructureEditionArguments_width = 0;
        /** Attributes that can be used with a TabBarFragmentArguments.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #TabBarFragmentArguments_icon no.lanbefen.areader:icon}</code></td><td></td></tr>
           <tr><td><code>{@link #TabBarFragmentArguments_layout no.lanbefen.areader:layout}</code></td><td></td></tr>
           <tr><td><code>{@link #TabBarFragmentArguments_max_lines no.lanbefen.areader:max_lines}</code></td><td></td></tr>
           <tr><td><code>{@link #TabBarFragmentArguments_name no.lanbefen.areader:name}</code></td><td></td></tr>
           </table>
           @see #TabBarFragmentArguments_icon
           @see #TabBarFragmentArguments_layout
           @see #TabBarFragmentArguments_max_lines
           @see #TabBarFragmentArguments_name
         */
        public static final int[] TabBarFragmentArguments = {
            0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#icon}
          attribute's value can be found in the {@link #TabBarFragmentArguments} array.
          @attr name no.lanbefen.areader:icon
        */
        public static final int TabBarFragmentArguments_icon = 1;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#layout}
          attribute's value can be found in the {@link #TabBarFragmentArguments} array.
          @attr name no.lanbefen.areader:layout
        */
        public static final int TabBarFragmentArguments_layout = 2;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#max_lines}
          attribute's value can be found in the {@link #TabBarFragmentArguments} array.
          @attr name no.lanbefen.areader:max_lines
        */
        public static final int TabBarFragmentArguments_max_lines = 3;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#name}
          attribute's value can be found in the {@link #TabBarFragmentArguments} array.
          @attr name no.lanbefen.areader:name
        */
        public static final int TabBarFragmentArguments_name = 0;
        /** Attributes that can be used with a WebItemFragmentArguments.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #WebItemFragmentArguments_hdpi_url no.lanbefen.areader:hdpi_url}</code></td><td></td></tr>
           <tr><td><code>{@link #WebItemFragmentArguments_ldpi_url no.lanbefen.areader:ldpi_url}</code></td><td></td></tr>
           </table>
           @see #WebItemFragmentArguments_hdpi_url
           @see #WebItemFragmentArguments_ldpi_url
         */
        public static final int[] WebItemFragmentArguments = {
            0x7f010016, 0x7f010017
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#hdpi_url}
          attribute's value can be found in the {@link #WebItemFragmentArguments} array.
          @attr name no.lanbefen.areader:hdpi_url
        */
        public static final int WebItemFragmentArguments_hdpi_url = 0;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#ldpi_url}
          attribute's value can be found in the {@link #WebItemFragmentArguments} array.
          @attr name no.lanbefen.areader:ldpi_url
        */
        public static final int WebItemFragmentArguments_ldpi_url = 1;
        /** Attributes that can be used with a WebPageFragmentArguments.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #WebPageFragmentArguments_default_link no.lanbefen.areader:default_link}</code></td><td></td></tr>
           <tr><td><code>{@link #WebPageFragmentArguments_disable_scroll no.lanbefen.areader:disable_scroll}</code></td><td></td></tr>
           <tr><td><code>{@link #WebPageFragmentArguments_fallback_url no.lanbefen.areader:fallback_url}</code></td><td></td></tr>
           <tr><td><code>{@link #WebPageFragmentArguments_optional_landscape_link no.lanbefen.areader:optional_landscape_link}</code></td><td></td></tr>
           </table>
           @see #WebPageFragmentArguments_default_link
           @see #WebPageFragmentArguments_disable_scroll
           @see #WebPageFragmentArguments_fallback_url
           @see #WebPageFragmentArguments_optional_landscape_link
         */
        public static final int[] WebPageFragmentArguments = {
            0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010
        };
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#default_link}
          attribute's value can be found in the {@link #WebPageFragmentArguments} array.
          @attr name no.lanbefen.areader:default_link
        */
        public static final int WebPageFragmentArguments_default_link = 2;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#disable_scroll}
          attribute's value can be found in the {@link #WebPageFragmentArguments} array.
          @attr name no.lanbefen.areader:disable_scroll
        */
        public static final int WebPageFragmentArguments_disable_scroll = 1;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#fallback_url}
          attribute's value can be found in the {@link #WebPageFragmentArguments} array.
          @attr name no.lanbefen.areader:fallback_url
        */
        public static final int WebPageFragmentArguments_fallback_url = 0;
        /**
          <p>This symbol is the offset where the {@link no.lanbefen.areader.R.attr#optional_landscape_link}
          attribute's value can be found in the {@link #WebPageFragmentArguments} array.
          @attr name no.lanbefen.areader:optional_landscape_link
        */
        public static final int WebPageFragmentArguments_optional_landscape_link = 3;
    };
    public static final class xml {
        public static final int full_rss_widget=0x7f060000;
        public static final int preferences=0x7f060001;
        public static final int search_articles=0x7f060002;
    };
    public static final class style {
        public static final int ActionBar=0x7f100026;
        public static final int ActionBarCompatButton=0x7f100014;
        public static final int ActionBarCompatLogo=0x7f100010;
        public static final int ActionBarCompatProgressIndicator=0x7f100012;
        public static final int ActionBarCompatSeparator=0x7f100013;
        public static final int ActionBarCompatText=0x7f100011;
        public static final int CenterView=0x7f100005;
        public static final int EditText=0x7f100024;
        public static final int EditText_generic_search=0x7f10001f;
        public static final int FillWidth=0x7f100004;
        public static final int FullRSSDivider=0x7f100019;
        public static final int FullRSSHeadline=0x7f100018;
        public static final int FullRSSListItemText=0x7f10001a;
        public static final int FullRSSSubHeadline=0x7f100027;
        public static final int KioskRSSListItemText=0x7f10001b;
        public static final int LeftAlignedView=0x7f100006;
        public static final int LibraryViewAndButton=0x7f100007;
        public static final int Scroller=0x7f100016;
        public static final int ScrollerHorizontal=0x7f100017;
        public static final int SpinnerDropDownItem_generic_search=0x7f100022;
        public static final int Spinner_generic_search=0x7f100020;
        public static final int Spinner_generic_search_DropDown=0x7f100021;
        public static final int TabBarCompatButton=0x7f100015;
        public static final int Theme=0x7f100000;
        public static final int Theme_Generic=0x7f100001;
        public static final int Theme_Generic_Light=0x7f100002;
        public static final int Theme_Transparent=0x7f100003;
        public static final int article=0x7f100008;
        public static final int article_blurb=0x7f10000c;
        public static final int article_blurb_search=0x7f100025;
        public static final int article_byline=0x7f10000d;
        public static final int article_content=0x7f10000e;
        public static final int article_header_text=0x7f10000f;
        public static final int article_headline=0x7f10000b;
        public static final int article_cation=0x7f10000a;
        public static final int Widget_Generic_EditText_Light=0x7f100009;
        public static final int bottom_page_bar_arrows=0x7f10001d;
        public static final int page_bar_arrows=0x7f10001c;
        public static final int rss_image_item_text=0x7f100023;
        public static final int top_page_bar_arrows=0x7f10001e;
    };
    public static final class string {
        public static final int Login_for_access=0x7f0a020b;
        public static final int action_bar_auth=0x7f0a010c;
        public static final int action_bar_edition=0x7f0a010b;
        public static final int action_bar_full_rss=0x7f0a010a;
        public static final int action_bar_help=0x7f0a0110;
        public static final int action_bar_info=0x7f0a0109;
        public static final int action_bar_kiosk=0x7f0a0108;
        public static final int action_bar_login=0x7f0a010d;
        public static final int action_bar_rss_image=0x7f0a010e;
        public static final int action_bar_web_page=0x7f0a010f;
        public static final int advanced=0x7f0a0107;
        public static final int advanced_options=0x7f0a01be;
        public static final int alternative_input=0x7f0a0129;
        public static final int alternative_input_hint=0x7f0a012a;
        public static final int app_name=0x7f0a0000;
        public static final int archive=0x7f0a00f9;
        public static final int archive_search=0x7f0a0104;
        public static final int archive_search_date=0x7f0a0009;
        public static final int archive_title_substring_limit=0x7f0a0008;
        public static final int article_date=0x7f0a0002;
        public static final int article_image=0x7f0a014f;
        public static final int article_image_class=0x7f0a0005;
        public static final int article_image_class_default=0x7f0a0006;
        public static final int article_image_format=0x7f0a0003;
        public static final int article_image_style=0x7f0a0004;
        public static final int article_title=0x7f0a018b;
        public static final int article_title_with_category=0x7f0a018c;
        public static final int articles=0x7f0a0146;
        public static final int attempting_to_download=0x7f0a0160;
        public static final int auth=0x7f0a0195;
        public static final int auth_login_button=0x7f0a01a6;
        public static final int auth_login_button_text=0x7f0a01a0;
        public static final int auto_download_preferences=0x7f0a0174;
        public static final int back=0x7f0a020a;
        public static final int base64_encoded_public_key=0x7f0a000d;
        public static final int buy=0x7f0a01c4;
        public static final int buy_1year_subscription=0x7f0a01de;
        public static final int buy_3month_subscription=0x7f0a01dc;
        public static final int buy_6month_subscription=0x7f0a01dd;
        public static final int buy_description=0x7f0a0199;
        public static final int buy_headline=0x7f0a0198;
        public static final int buy_help_url=0x7f0a00d8;
        public static final int buy_learn_more=0x7f0a019e;
        public static final int buy_market_not_available_message=0x7f0a019b;
        public static final int buy_market_not_available_title=0x7f0a019a;
        public static final int buy_market_not_supported_message=0x7f0a019d;
        public static final int buy_market_not_supported_title=0x7f0a019c;
        public static final int buy_single_catalog=0x7f0a0196;
        public static final int buy_subscription=0x7f0a0197;
        public static final int buy_subscription_button=0x7f0a01a7;
        public static final int buy_subscription_dialog_message_post=0x7f0a01a3;
        public static final int buy_subscription_dialog_message_pre=0x7f0a01a2;
        public static final int buy_subscription_dialog_title=0x7f0a019f;
        public static final int cancel=0x7f0a011b;
        public static final int cant_start_article_activity=0x7f0a00d5;
        public static final int catalog_content=0x7f0a01aa;
        public static final int choose=0x7f0a01a4;
        public static final int choose_search_result_dialog=0x7f0a01d8;
        public static final int clear_default_edition=0x7f0a0178;
        public static final int clear_default_edition_summary=0x7f0a0179;
        public static final int clear_from_context_description=0x7f0a01c2;
        public static final int clear_search=0x7f0a01c3;
        public static final int clear_to_context_description=0x7f0a01c1;
        public static final int confirm_delete=0x7f0a0134;
        public static final int confirm_delete_all_catalogs=0x7f0a0135;
        public static final int confirm_delete_selected_catalogs=0x7f0a0136;
        public static final int contact=0x7f0a0102;
        public static final int contact_url=0x7f0a01eb;
        public static final int content_description_article_logo=0x7f0a0152;
        public static final int content_description_t2s=0x7f0a0151;
        public static final int content_description_zoom_in=0x7f0a0153;
        public static final int content_description_zoom_out=0x7f0a0154;
        public static final int continue_download=0x7f0a0139;
        public static final int continue_text=0x7f0a01a1;
        public static final int cover_content_description=0x7f0a01a8;
        public static final int create_subscription=0x7f0a0128;
        public static final int create_subscription_url=0x7f0a01ef;
        public static final int custom_application=0x7f0a001e;
        public static final int custom_font=0x7f0a000b;
        public static final int custom_locale=0x7f0a000c;
        public static final int custom_rss=0x7f0a0209;
        public static final int customer_event=0x7f0a001a;
        public static final int customer_prefix=0x7f0a000f;
        public static final int customer_prefix_not_set=0x7f0a00f2;
        public static final int customer_url=0x7f0a0019;
        public static final int date_hint=0x7f0a01db;
        public static final int date_hint_from=0x7f0a01bf;
        public static final int date_hint_to=0x7f0a01c0;
        public static final int date_picker_anuller_button=0x7f0a01ad;
        public static final int date_picker_ok_button=0x7f0a01ac;
        public static final int date_slider_title=0x7f0a01ab;
        public static final int day_dd_month=0x7f0a017d;
        public static final int delete_all_catalogs=0x7f0a0132;
        public static final int delete_catalog=0x7f0a0131;
        public static final int delete_old_storage=0x7f0a0170;
        public static final int demo=0x7f0a00fa;
        public static final int demo_catalog_customer=0x7f0a0010;
        public static final int demo_not_correctly_setup=0x7f0a00f0;
        public static final int device_information=0x7f0a00d6;
        public static final int divider=0x7f0a014c;
        public static final int do_not_show_message=0x7f0a018a;
        public static final int done_downloading_kioskview=0x7f0a0155;
        public static final int dotdotdot=0x7f0a0017;
        public static final int download_not_start_on_mobile_network=0x7f0a015c;
        public static final int download_on_mobile_network=0x7f0a0158;
        public static final int downloaded_catalog=0x7f0a013e;
        public static final int downloaded_catalog_with_name=0x7f0a013f;
        public static final int downloading_catalog=0x7f0a012b;
        public static final int downloading_catalog_in_progress=0x7f0a013c;
        public static final int downloading_catalog_progress=0x7f0a012d;
        public static final int downloading_catalog_progress_lib=0x7f0a013b;
        public static final int downloading_prepare=0x7f0a012c;
        public static final int edit=0x7f0a012f;
        public static final int edit_catalog=0x7f0a0130;
        public static final int edition=0x7f0a00fe;
        public static final int editions_preferences=0x7f0a0177;
        public static final int email=0x7f0a0116;
        public static final int empty=0x7f0a0016;
        public static final int error=0x7f0a011d;
        public static final int error_deleting_catalog=0x7f0a0140;
        public static final int error_loading_full_rss=0x7f0a01ae;
        public static final int error_logging_in=0x7f0a0121;
        public static final int error_parsing_xml_data=0x7f0a0120;
        public static final int error_saving_user_data=0x7f0a011e;
        public static final int error_writing_data_to_storage=0x7f0a0141;
        public static final int forgotten_password=0x7f0a0126;
        public static final int forgotten_password_login_url=0x7f0a01ed;
        public static final int forgotten_password_text=0x7f0a0125;
        public static final int forgotten_password_url=0x7f0a01ee;
        public static final int free_space=0x7f0a016e;
        public static final int full_rss=0x7f0a00fc;
        public static final int full_rss_not_correctly_set_up=0x7f0a00ec;
        public static final int full_rss_title=0x7f0a0161;
        public static final int ga_api_key=0x7f0a001b;
        public static final int ga_reader_label=0x7f0a001d;
        public static final int ga_reader_name=0x7f0a001c;
        public static final int generic_android_version=0x7f0a0208;
        public static final int generic_version=0x7f0a00f3;
        public static final int go_to_remove=0x7f0a0188;
        public static final int google_analytics=0x7f0a017a;
        public static final int google_analytics_property_id=0x7f0a000e;
        public static final int google_analytics_tracking=0x7f0a017b;
        public static final int google_analytics_tracking_summary=0x7f0a017c;
        public static final int google_cloud_messaging_app_sender_id=0x7f0a0015;
        public static final int google_push_messaging=0x7f0a01d3;
        public static final int google_push_messaging_allow=0x7f0a01d4;
        public static final int google_push_messaging_summary=0x7f0a01d5;
        public static final int help=0x7f0a00ff;
        public static final int help_url=0x7f0a01ea;
        public static final int hide_page_bar_content_description=0x7f0a01b9;
        public static final int hitzone_indicator_text=0x7f0a0183;
        public static final int html_body=0x7f0a0148;
        public static final int id_preferences=0x7f0a0164;
        public static final int info=0x7f0a00f8;
        public static final int info_url=0x7f0a01ec;
        public static final int information_saved_for_next_time=0x7f0a0124;
        public static final int kiosk=0x7f0a00f4;
        public static final int kiosk_cache_filename=0x7f0a0018;
        public static final int kiosk_date=0x7f0a000a;
        public static final int layout_not_specified=0x7f0a00f1;
        public static final int library=0x7f0a00f6;
        public static final int library_date=0x7f0a0013;
        public static final int limited_rss_content=0x7f0a01af;
        public static final int link=0x7f0a00fb;
        public static final int loading_data=0x7f0a0122;
        public static final int loading_more_search_results=0x7f0a01ce;
        public static final int local_archive_large=0x7f0a002f;
        public static final int local_archive_thumbs=0x7f0a0033;
        public static final int local_error=0x7f0a0032;
        public static final int local_no_text_page=0x7f0a002e;
        public static final int local_page_xml=0x7f0a0031;
        public static final int local_thumbnail_page=0x7f0a002c;
        public static final int local_thumbnail_page_small=0x7f0a002d;
        public static final int local_url_full_rss_items_content=0x7f0a002b;
        public static final int local_url_full_rss_xml=0x7f0a002a;
        public static final int local_url_kiosk=0x7f0a0022;
        public static final int local_url_kiosk_xml=0x7f0a0024;
        public static final int local_url_paper=0x7f0a0020;
        public static final int local_url_paper_ads=0x7f0a0021;
        public static final int local_url_region_xml=0x7f0a0026;
        public static final int local_url_rss_image=0x7f0a0028;
        public static final int local_url_rss_image_xml=0x7f0a0029;
        public static final int local_url_rss_xml=0x7f0a0025;
        public static final int local_url_structure=0x7f0a0023;
        public static final int local_url_structure_xml=0x7f0a0027;
        public static final int local_vector_format=0x7f0a0030;
        public static final int log_connected_to_service=0x7f0a0069;
        public static final int log_context_is_null=0x7f0a00eb;
        public static final int log_debug_action_done=0x7f0a00de;
        public static final int log_debug_action_received=0x7f0a00dd;
        public static final int log_debug_added_glyphs=0x7f0a003a;
        public static final int log_debug_added_page_with_offset=0x7f0a003b;
        public static final int log_debug_article_found=0x7f0a00bd;
        public static final int log_debug_available_size=0x7f0a0079;
        public static final int log_debug_billing_supported=0x7f0a00c1;
        public static final int log_debug_confimation_sent_for=0x7f0a008c;
        public static final int log_debug_creating_lock_file=0x7f0a005a;
        public static final int log_debug_creating_page=0x7f0a0038;
        public static final int log_debug_deleted_page=0x7f0a003d;
        public static final int log_debug_deleting_lock_file=0x7f0a005b;
        public static final int log_debug_double_click_detected=0x7f0a00bf;
        public static final int log_debug_download_kiosk_xml=0x7f0a00c9;
        public static final int log_debug_downloaded_first_page=0x7f0a00aa;
        public static final int log_debug_downloaded_progress=0x7f0a0059;
        public static final int log_debug_downloaded_size=0x7f0a007a;
        public static final int log_debug_drawing_time=0x7f0a0037;
        public static final int log_debug_files_for_deletion=0x7f0a0077;
        public static final int log_debug_fling_event=0x7f0a00c0;
        public static final int log_debug_flip_initiated=0x7f0a003e;
        public static final int log_debug_gesture_event_detected=0x7f0a00b3;
        public static final int log_debug_get_downloader_task_progress=0x7f0a006b;
        public static final int log_debug_google_analytics_instance=0x7f0a00b1;
        public static final int log_debug_illegal_access_exception=0x7f0a00b6;
        public static final int log_debug_illegal_argument_exception=0x7f0a00b5;
        public static final int log_debug_invocation_target_exception=0x7f0a00b7;
        public static final int log_debug_io_exception_caught=0x7f0a00e4;
        public static final int log_debug_is_drag_a_flip=0x7f0a00b4;
        public static final int log_debug_layer_type_changed=0x7f0a00ef;
        public static final int log_debug_loading_page=0x7f0a00be;
        public static final int log_debug_method_received_code=0x7f0a0089;
        public static final int log_debug_moved_page=0x7f0a003c;
        public static final int log_debug_no_articles_found=0x7f0a00bc;
        public static final int log_debug_notification_id=0x7f0a0086;
        public static final int log_debug_number_of_verified_purchases=0x7f0a008a;
        public static final int log_debug_number_provisionals=0x7f0a0072;
        public static final int log_debug_offset=0x7f0a00cb;
        public static final int log_debug_on_fling=0x7f0a00ac;
        public static final int log_debug_on_touch=0x7f0a0039;
        public static final int log_debug_parser_configuration_caught=0x7f0a00cd;
        public static final int log_debug_pause_download=0x7f0a0065;
        public static final int log_debug_purchase_cancelled_or_refunded=0x7f0a00c3;
        public static final int log_debug_purchase_ok=0x7f0a00c2;
        public static final int log_debug_purchase_request=0x7f0a00dc;
        public static final int log_debug_purchase_result=0x7f0a00db;
        public static final int log_debug_reposition_view=0x7f0a00b8;
        public static final int log_debug_request_connected=0x7f0a0085;
        public static final int log_debug_request_id=0x7f0a0088;
        public static final int log_debug_response_for_order_is=0x7f0a008b;
        public static final int log_debug_sax_parser_exception=0x7f0a00cc;
        public static final int log_debug_set_background=0x7f0a0049;
        public static final int log_debug_set_grey_background=0x7f0a0048;
        public static final int log_debug_setting_progress_bar_visible=0x7f0a0071;
        public static final int log_debug_start_animation=0x7f0a00ba;
        public static final int log_debug_start_downloading=0x7f0a00c4;
        public static final int log_debug_start_spread_activity=0x7f0a00c5;
        public static final int log_debug_starting_download_of_catalog=0x7f0a00a9;
        public static final int log_debug_starting_receiver=0x7f0a00df;
        public static final int log_debug_starting_spread=0x7f0a0066;
        public static final int log_debug_status_for_download=0x7f0a0078;
        public static final int log_debug_stop_downloading_catalog=0x7f0a0064;
        public static final int log_debug_stopping_service=0x7f0a0087;
        public static final int log_debug_thumbnail_task_contains=0x7f0a0057;
        public static final int log_debug_update_order_url=0x7f0a00e3;
        public static final int log_debug_update_view=0x7f0a00b9;
        public static final int log_debug_upgrade_to_version=0x7f0a0056;
        public static final int log_debug_url=0x7f0a00a7;
        public static final int log_debug_using_random_string=0x7f0a00e0;
        public static final int log_debug_we_have_click_zones=0x7f0a00ca;
        public static final int log_debug_writing_ad=0x7f0a007f;
        public static final int log_debug_written_bytes_to_stream=0x7f0a006d;
        public static final int log_disconnected_to_service=0x7f0a006a;
        public static final int log_done_saving_rss_content=0x7f0a00ea;
        public static final int log_error_article_not_found=0x7f0a0047;
        public static final int log_error_billing_completing_transaction=0x7f0a009e;
        public static final int log_error_billing_developer_error=0x7f0a00a2;
        public static final int log_error_billing_error=0x7f0a00a1;
        public static final int log_error_billing_item_unavailable=0x7f0a00a3;
        public static final int log_error_billing_no_catalog=0x7f0a009f;
        public static final int log_error_billing_restore_failed=0x7f0a00a0;
        public static final int log_error_cant_initialize_t2s=0x7f0a00ae;
        public static final int log_error_cant_start_articles_activity=0x7f0a00af;
        public static final int log_error_catalog_not_found=0x7f0a004a;
        public static final int log_error_closing_reader=0x7f0a0041;
        public static final int log_error_creating_directory=0x7f0a0070;
        public static final int log_error_data_is_null=0x7f0a00d1;
        public static final int log_error_db_getting_catalog=0x7f0a004e;
        public static final int log_error_db_getting_catalogs=0x7f0a004f;
        public static final int log_error_deleting_catalogid=0x7f0a0053;
        public static final int log_error_deleting_files=0x7f0a0068;
        public static final int log_error_demo_catalog_cant_be_downloaded=0x7f0a00e2;
        public static final int log_error_dont_implement_startactivitycallback=0x7f0a00ce;
        public static final int log_error_download_provisionals=0x7f0a00da;
        public static final int log_error_downloading_content=0x7f0a0058;
        public static final int log_error_file_not_found=0x7f0a0044;
        public static final int log_error_frontpage_is_null=0x7f0a0067;
        public static final int log_error_getting_inputstream_for_bitmap=0x7f0a0042;
        public static final int log_error_getting_last_id=0x7f0a0051;
        public static final int log_error_handling_subscription=0x7f0a009c;
        public static final int log_error_handling_subscription_test=0x7f0a009d;
        public static final int log_error_inserting_into_database=0x7f0a0052;
        public static final int log_error_json_exception=0x7f0a00d4;
        public static final int log_error_lang_not_available=0x7f0a00ad;
        public static final int log_error_observed=0x7f0a00c8;
        public static final int log_error_opening_rss_list_item=0x7f0a007c;
        public static final int log_error_opening_url=0x7f0a0043;
        public static final int log_error_package_manager=0x7f0a00d7;
        public static final int log_error_parsing_content=0x7f0a003f;
        public static final int log_error_parsing_json=0x7f0a004b;
        public static final int log_error_parsing_size=0x7f0a0040;
        public static final int log_error_product_ids_part_of_available_list=0x7f0a00d9;
        public static final int log_error_reading_data=0x7f0a00a8;
        public static final int log_error_request_purchase=0x7f0a00a4;
        public static final int log_error_rss_fragment_url_empty=0x7f0a00ee;
        public static final int log_error_rss_list_fragment_callback=0x7f0a00e8;
        public static final int log_error_security_problem=0x7f0a00a6;
        public static final int log_error_starting_activity=0x7f0a00a5;
        public static final int log_error_unsupported_encoding_exception=0x7f0a00b2;
        public static final int log_error_updating_bookmark=0x7f0a0055;
        public static final int log_error_updating_catalog=0x7f0a0050;
        public static final int log_error_updating_star=0x7f0a0054;
        public static final int log_error_writing_data=0x7f0a0046;
        public static final int log_error_writing_data_to_file=0x7f0a0045;
        public static final int log_info_begin_transaction=0x7f0a005c;
        public static final int log_info_billing_item_already_owned=0x7f0a0091;
        public static final int log_info_billing_item_not_owned=0x7f0a0092;
        public static final int log_info_billing_purchase_response_cancelled=0x7f0a008e;
        public static final int log_info_billing_purchase_response_ok=0x7f0a008d;
        public static final int log_info_billing_restore_ok=0x7f0a008f;
        public static final int log_info_billing_unavailable=0x7f0a0090;
        public static final int log_info_change_storage=0x7f0a00b0;
        public static final int log_info_end_transaction=0x7f0a0063;
        public static final int log_info_handle_command=0x7f0a0095;
        public static final int log_info_insert_articles=0x7f0a005d;
        public static final int log_info_insert_categories=0x7f0a0060;
        public static final int log_info_insert_enrichments=0x7f0a005f;
        public static final int log_info_insert_hit_zones=0x7f0a005e;
        public static final int log_info_insert_sections=0x7f0a0061;
        public static final int log_info_purchase_state_change=0x7f0a00c6;
        public static final int log_info_request_purchase_response=0x7f0a00c7;
        public static final int log_info_service_connected=0x7f0a0093;
        public static final int log_info_service_disconnected=0x7f0a0094;
        public static final int log_info_showing_auth=0x7f0a0074;
        public static final int log_info_showing_login=0x7f0a0075;
        public static final int log_info_showing_spread=0x7f0a0073;
        public static final int log_info_transaction_success=0x7f0a0062;
        public static final int log_io_exception_caught_while_loading_data=0x7f0a00e5;
        public static final int log_must_implement_full_rss_content_fragment_call_back=0x7f0a00e6;
        public static final int log_no_full_rss_item=0x7f0a00e7;
        public static final int log_rows_affected_when_deleting=0x7f0a004c;
        public static final int log_start_saving_rss_content=0x7f0a00e9;
        public static final int log_thread_interrupted=0x7f0a0036;
        public static final int log_time_parsing_vector_format=0x7f0a0035;
        public static final int log_vector_format_drawn=0x7f0a0034;
        public static final int log_verbose_already_registered=0x7f0a0084;
        public static final int log_warn_add_file_not_removed=0x7f0a007e;
        public static final int log_warn_background_is_null=0x7f0a00bb;
        public static final int log_warn_cannot_connect_to_marketservice=0x7f0a0097;
        public static final int log_warn_class_not_found=0x7f0a0080;
        public static final int log_warn_closing_stream=0x7f0a006e;
        public static final int log_warn_constrain_violated=0x7f0a004d;
        public static final int log_warn_deleting_cache_file=0x7f0a007d;
        public static final int log_warn_downloading_catalog_stopped=0x7f0a00ab;
        public static final int log_warn_error_fetching_new_nonce=0x7f0a0098;
        public static final int log_warn_fetching_ads=0x7f0a00ed;
        public static final int log_warn_getView_is_null=0x7f0a00cf;
        public static final int log_warn_illegal_access_to=0x7f0a0082;
        public static final int log_warn_invocation_target_exception=0x7f0a0083;
        public static final int log_warn_json_error=0x7f0a00e1;
        public static final int log_warn_kiosk_file_not_deleted=0x7f0a0076;
        public static final int log_warn_no_such_method=0x7f0a0081;
        public static final int log_warn_no_verified_purchases=0x7f0a0096;
        public static final int log_warn_nomedia_file_not_written=0x7f0a006f;
        public static final int log_warn_nonce_not_found=0x7f0a00d3;
        public static final int log_warn_oome_caught=0x7f0a00d0;
        public static final int log_warn_page_number_not_a_number=0x7f0a007b;
        public static final int log_warn_remote_service_crashed=0x7f0a0099;
        public static final int log_warn_service_already_unbound=0x7f0a006c;
        public static final int log_warn_signature_does_not_match=0x7f0a00d2;
        public static final int log_warn_ui_not_running=0x7f0a009b;
        public static final int log_warn_unknown_response_code=0x7f0a009a;
        public static final int login=0x7f0a00f5;
        public static final int login_button=0x7f0a01df;
        public static final int login_more_information=0x7f0a0127;
        public static final int login_with_subscription_number=0x7f0a0118;
        public static final int login_with_subscription_number_headline=0x7f0a0119;
        public static final int login_with_username_and_password=0x7f0a0114;
        public static final int login_with_username_and_password_headline=0x7f0a0115;
        public static final int logout=0x7f0a011c;
        public static final int market_in_app_billing_not_supported=0x7f0a015e;
        public static final int max_downloads_already_running=0x7f0a0142;
        public static final int mysql_date=0x7f0a001f;
        public static final int network_error=0x7f0a012e;
        public static final int network_preferences=0x7f0a0167;
        public static final int next_page_content_description=0x7f0a0186;
        public static final int next_result=0x7f0a01d0;
        public static final int no=0x7f0a015a;
        public static final int no_articles=0x7f0a0149;
        public static final int no_catalog_in_subfolder=0x7f0a01d9;
        public static final int no_issue_on_date=0x7f0a015f;
        public static final int no_network=0x7f0a015d;
        public static final int no_space_available=0x7f0a01b7;
        public static final int no_t2s_plugin_install=0x7f0a014a;
        public static final int notification_headline=0x7f0a01d2;
        public static final int oauth_client_id=0x7f0a01f7;
        public static final int oauth_client_secret=0x7f0a01f8;
        public static final int oauth_redirect_uri=0x7f0a01f9;
        public static final int oauth_token_endpoint=0x7f0a01f6;
        public static final int oauth_token_login=0x7f0a01f4;
        public static final int oauth_token_logout=0x7f0a01f5;
        public static final int of_results=0x7f0a01cf;
        public static final int ok=0x7f0a011f;
        public static final int open=0x7f0a01c5;
        public static final int page=0x7f0a0193;
        public static final int page_bar_button_text=0x7f0a0184;
        public static final int page_page_bar_content_description=0x7f0a01ba;
        public static final int pages=0x7f0a0144;
        public static final int pages_activity_title=0x7f0a0145;
        public static final int pages_predicator=0x7f0a01bb;
        public static final int pages_predicator_dual=0x7f0a01bc;
        public static final int password=0x7f0a0117;
        public static final int pause_download=0x7f0a0137;
        public static final int paused_catalog=0x7f0a013d;
        public static final int preferences=0x7f0a0163;
        public static final int prev_page_content_description=0x7f0a0185;
        public static final int previous_result=0x7f0a01d1;
        public static final int product_private_format=0x7f0a01a9;
        public static final int query_hint=0x7f0a01bd;
        public static final int region=0x7f0a0103;
        public static final int region_slider_text=0x7f0a01d7;
        public static final int region_slider_title=0x7f0a01d6;
        public static final int regions=0x7f0a01e0;
        public static final int remember_choice=0x7f0a0157;
        public static final int remind_me_later=0x7f0a0189;
        public static final int restart_download=0x7f0a0138;
        public static final int rows_of_results=0x7f0a0194;
        public static final int rss_image=0x7f0a00fd;
        public static final int rss_image_title=0x7f0a0162;
        public static final int save=0x7f0a0123;
        public static final int save_folder_id_as_default=0x7f0a01b3;
        public static final int save_folder_id_with_edition_as_default=0x7f0a01da;
        public static final int save_folder_id_with_edtion_as_default=0x7f0a01b4;
        public static final int search=0x7f0a00f7;
        public static final int search_after=0x7f0a01c7;
        public static final int search_articles_hint=0x7f0a018d;
        public static final int search_articles_label=0x7f0a018e;
        public static final int search_before=0x7f0a01c8;
        public static final int search_clear_search_history=0x7f0a018f;
        public static final int search_from=0x7f0a0191;
        public static final int search_headline=0x7f0a01cb;
        public static final int search_in_catalog=0x7f0a01cc;
        public static final int search_in_library=0x7f0a01cd;
        public static final int search_no_results=0x7f0a0190;
        public static final int search_to=0x7f0a0192;
        public static final int search_word=0x7f0a01c9;
        public static final int search_words=0x7f0a01ca;
        public static final int section_title=0x7f0a0147;
        public static final int sections=0x7f0a0143;
        public static final int select_catalogs_to_delete=0x7f0a0133;
        public static final int seperator=0x7f0a0150;
        public static final int share_link=0x7f0a01b1;
        public static final int share_subject=0x7f0a01b0;
        public static final int share_this=0x7f0a01b2;
        public static final int show_catalog=0x7f0a013a;
        public static final int show_mobile_dialog=0x7f0a016a;
        public static final int show_mobile_dialog_summary=0x7f0a016b;
        public static final int show_page_bar_content_description=0x7f0a01b8;
        public static final int simple=0x7f0a0106;
        public static final int slideshow=0x7f0a014e;
        public static final int snippet_content_description=0x7f0a01c6;
        public static final int space_available_giga=0x7f0a0173;
        public static final int space_available_mega=0x7f0a0172;
        public static final int splash_image_content_description=0x7f0a01b5;
        public static final int spread=0x7f0a0105;
        public static final int spread_hitzone_indicator_horizontal_alignment=0x7f0a0012;
        public static final int spread_hitzone_indicator_vertical_alignment=0x7f0a0011;
        public static final int spread_title=0x7f0a017f;
        public static final int spread_title_date_format=0x7f0a0007;
        public static final int spread_title_two_pages=0x7f0a0180;
        public static final int spread_title_two_pages_with_date=0x7f0a0182;
        public static final int spread_title_with_date=0x7f0a0181;
        public static final int start_class=0x7f0a0014;
        public static final int starting_download_on_mobile_network=0x7f0a015b;
        public static final int storage_location=0x7f0a016d;
        public static final int storage_location_summary=0x7f0a016f;
        public static final int storage_preferences=0x7f0a016c;
        public static final int storage_space=0x7f0a0171;
        public static final int subscription_number=0x7f0a011a;
        public static final int tabbar_help=0x7f0a0113;
        public static final int tabbar_kiosk=0x7f0a0111;
        public static final int tabbar_library=0x7f0a0112;
        public static final int udid=0x7f0a0165;
        public static final int udid_summary=0x7f0a0166;
        public static final int upgrading=0x7f0a01b6;
        public static final int uri_host=0x7f0a01f3;
        public static final int url_ad_reporting=0x7f0a0200;
        public static final int url_adssource=0x7f0a01e3;
        public static final int url_archivesource=0x7f0a01fb;
        public static final int url_authenticate=0x7f0a01fe;
        public static final int url_authenticate_extra=0x7f0a01f1;
        public static final int url_content=0x7f0a01fd;
        public static final int url_demo_cover=0x7f0a01e2;
        public static final int url_full_rss=0x7f0a01e6;
        public static final int url_get_item=0x7f0a0202;
        public static final int url_kiosksource=0x7f0a01fa;
        public static final int url_notification_push_register=0x7f0a0204;
        public static final int url_notification_push_unregister=0x7f0a0205;
        public static final int url_package=0x7f0a01f0;
        public static final int url_region=0x7f0a01e8;
        public static final int url_reporting=0x7f0a01ff;
        public static final int url_rss=0x7f0a01e4;
        public static final int url_rss_authenticate=0x7f0a01e7;
        public static final int url_rss_image=0x7f0a01e5;
        public static final int url_search=0x7f0a01e9;
        public static final int url_social_sharing_generate_token=0x7f0a0206;
        public static final int url_social_sharing_send_token=0x7f0a0207;
        public static final int url_structure_source=0x7f0a01e1;
        public static final int url_subscription=0x7f0a0201;
        public static final int url_update_order=0x7f0a0203;
        public static final int url_word_box=0x7f0a01fc;
        public static final int use_auto_download=0x7f0a0175;
        public static final int use_auto_download_summary=0x7f0a0176;
        public static final int use_english_for_t2s=0x7f0a014b;
        public static final int use_mobile_network=0x7f0a0168;
        public static final int use_mobile_network_summary=0x7f0a0169;
        public static final int using_online_storage=0x7f0a017e;
        public static final int version=0x7f0a0001;
        public static final int voucher=0x7f0a01a5;
        public static final int warning_download_on_mobile_network=0x7f0a0156;
        public static final int warning_on_number_of_downloads=0x7f0a0187;
        public static final int web_page_link=0x7f0a01f2;
        public static final int webtv=0x7f0a0100;
        public static final int webtv_title=0x7f0a0101;
        public static final int yes=0x7f0a0159;
        public static final int zoom=0x7f0a014d;
    };
    public static final class raw {
        public static final int archive_search_preview=0x7f070000;
        public static final int article=0x7f070001;
        public static final int article_mobile_html=0x7f070002;
        public static final int article_share=0x7f070003;
        public static final int image_gallery=0x7f070004;
    };
    public static final class plurals {
        public static final int showing_search_results=0x7f0f0000;
        public static final int showing_search_results_of=0x7f0f0001;
    };
    public static final class menu {
        public static final int kiosk_view_menu=0x7f110000;
        public static final int library_context_menu=0x7f110001;
        public static final int reader_activities_menu=0x7f110002;
        public static final int search_menu=0x7f110003;
        public static final int webpage_menu=0x7f110004;
    };
    public static final class layout {
        public static final int abs_layout=0x7f030000;
        public static final int actionbar=0x7f030001;
        public static final int archive_search_snippet_activity_layout=0x7f030002;
        public static final int archive_snippet_layout=0x7f030003;
        public static final int article=0x7f030004;
        public static final int article_fragment=0x7f030005;
        public static final int article_gallery=0x7f030006;
        public static final int article_header=0x7f030007;
        public static final int article_list_fragment=0x7f030008;
        public static final int article_tab=0x7f030009;
        public static final int articles_view_article=0x7f03000a;
        public static final int articles_view_category=0x7f03000b;
        public static final int auth_button=0x7f03000c;
        public static final int auth_view=0x7f03000d;
        public static final int authenticate_fragment=0x7f03000e;
        public static final int cancel_button=0x7f03000f;
        public static final int date_chooser_dialog=0x7f030010;
        public static final int datetimeslider=0x7f030011;
        public static final int defaultdateslider=0x7f030012;
        public static final int demo_button=0x7f030013;
        public static final int demo_button_layout=0x7f030014;
        public static final int dialogbuttons=0x7f030015;
        public static final int dialogtitle=0x7f030016;
        public static final int download_on_mobile_network_title=0x7f030017;
        public static final int download_warning_when_limit_reached=0x7f030018;
        public static final int edition_layout=0x7f030019;
        public static final int edition_layout_item=0x7f03001a;
        public static final int edition_layout_item_subfolder=0x7f03001b;
        public static final int edition_layout_subfolder=0x7f03001c;
        public static final int forgotten_password=0x7f03001d;
        public static final int forgotten_password_email=0x7f03001e;
        public static final int full_rss_content=0x7f03001f;
        public static final int full_rss_content_layout=0x7f030020;
        public static final int full_rss_list_category=0x7f030021;
        public static final int full_rss_list_category_nav=0x7f030022;
        public static final int full_rss_list_fragment=0x7f030023;
        public static final int full_rss_list_item=0x7f030024;
        public static final int full_rss_list_layout=0x7f030025;
        public static final int full_rss_widget=0x7f030026;
        public static final int htmlbutton=0x7f030027;
        public static final int image_gallery=0x7f030028;
        public static final int kiosk_rss_image_fragment=0x7f030029;
        public static final int kiosk_rss_list_item=0x7f03002a;
        public static final int kiosk_view=0x7f03002b;
        public static final int kiosk_view_item=0x7f03002c;
        public static final int library_buttons=0x7f03002d;
        public static final int library_buttons_old=0x7f03002e;
        public static final int library_view=0x7f03002f;
        public static final int library_view_item=0x7f030030;
        public static final int login_button=0x7f030031;
        public static final int login_fragment=0x7f030032;
        public static final int login_layout=0x7f030033;
        public static final int monthyeardateslider=0x7f030034;
        public static final int not=0x7f030035;
        public static final int notification_download_progress=0x7f030036;
        public static final int page_bar_bottom=0x7f030037;
        public static final int page_bar_top=0x7f030038;
        public static final int page_bar_view_item=0x7f030039;
        public static final int page_bar_view_item_dual=0x7f03003a;
        public static final int page_view=0x7f03003b;
        public static final int pages_view=0x7f03003c;
        public static final int pages_view_item=0x7f03003d;
        public static final int password_dialog_view=0x7f03003e;
        public static final int progress_bar_preference=0x7f03003f;
        public static final int rss=0x7f030040;
        public static final int rss_header_fragment=0x7f030041;
        public static final int rss_image_fragment=0x7f030042;
        public static final int rss_image_layout=0x7f030043;
        public static final int rss_image_view_item=0x7f030044;
        public static final int rss_include=0x7f030045;
        public static final int search_action_view=0x7f030046;
        public static final int search_article_item=0x7f030047;
        public static final int search_bar_layout=0x7f030048;
        public static final int search_interface=0x7f030049;
        public static final int search_layout=0x7f03004a;
        public static final int search_results_layout=0x7f03004b;
        public static final int section_fragment=0x7f03004c;
        public static final int section_name_button=0x7f03004d;
        public static final int section_view=0x7f03004e;
        public static final int section_view_item=0x7f03004f;
        public static final int splash_screen=0x7f030050;
        public static final int subscription_button=0x7f030051;
        public static final int tab_bar_item=0x7f030052;
        public static final int tabbar_menu=0x7f030053;
        public static final int timeslider=0x7f030054;
        public static final int vertical_date_slider=0x7f030055;
        public static final int vertical_region_slider=0x7f030056;
        public static final int voucher_button=0x7f030057;
        public static final int web_fragment=0x7f030058;
        public static final int webpage_view=0x7f030059;
    };
    public static final class integer {
        public static final int ads_file_caching_time=0x7f0d000c;
        public static final int alpha_hit_zone_indicator=0x7f0d0025;
        public static final int alpha_hit_zone_overlay=0x7f0d0024;
        public static final int archive_search_advanced_option_animation_duration=0x7f0d0044;
        public static final int archive_search_advanced_option_target_height=0x7f0d0045;
        public static final int article_gallery_animation_duration=0x7f0d002b;
        public static final int buffer_size_2k=0x7f0d001f;
        public static final int bytes_in_megabyte=0x7f0d0018;
        public static final int coverflow_animation_duration=0x7f0d0009;
        public static final int date_picker_start_date=0x7f0d0008;
        public static final int date_picker_start_month=0x7f0d0007;
        public static final int date_picker_start_year=0x7f0d0006;
        public static final int default_catalog_thumb_height=0x7f0d0002;
        public static final int default_catalog_thumb_width=0x7f0d0001;
        public static final int delay_medium=0x7f0d001b;
        public static final int delay_very_long=0x7f0d001c;
        public static final int demo_catalog_catalog=0x7f0d000a;
        public static final int rss_sleep_time=0x7f0d000b;
        public static final int emediate_ad_width=0x7f0d003e;
        public static final int files_per_page_archive=0x7f0d001e;
        public static final int files_per_page_normal=0x7f0d001d;
        public static final int fling_animation_duration=0x7f0d0003;
        public static final int full_rss_xml_re_download_period=0x7f0d0013;
        public static final int half_circle_degrees=0x7f0d0043;
        public static final int image_gallery_fragment_spacing=0x7f0d0042;
        public static final int initialFlipCounter=0x7f0d0005;
        public static final int kiosk_xml_redownload_period=0x7f0d003c;
        public static final int large_heap=0x7f0d0029;
        public static final int library_offset=0x7f0d002f;
        public static final int library_shelf_height=0x7f0d002d;
        public static final int library_spacing=0x7f0d002e;
        public static final int long_wait_time=0x7f0d001a;
        public static final int matrix_animation_duration=0x7f0d0039;
        public static final int maximum_number_of_cached_pages=0x7f0d0034;
        public static final int minSDKVersion=0x7f0d000e;
        public static final int minimum_time_between_page_shift=0x7f0d0035;
        public static final int nano_seconds_in_milliseconds=0x7f0d0036;
        public static final int normal_heap=0x7f0d0028;
        public static final int number_of_active_downloads=0x7f0d002c;
        public static final int number_of_downloads_before_warning=0x7f0d000d;
        public static final int number_of_page_flips_between_ad=0x7f0d0004;
        public static final int number_of_times_to_load_background_image=0x7f0d0033;
        public static final int one_kilo=0x7f0d0040;
        public static final int one_mega=0x7f0d0041;
        public static final int page_bar_animation_duration=0x7f0d003f;
        public static final int page_bar_gallery_height=0x7f0d0047;
        public static final int page_move_out_animation_duration=0x7f0d003a;
        public static final int page_size=0x7f0d0030;
        public static final int page_size_subfolder=0x7f0d0031;
        public static final int page_up_down_diff=0x7f0d002a;
        public static final int pages_spacing=0x7f0d0032;
        public static final int pixels_width_for_wide_screen=0x7f0d003b;
        public static final int region_xml_re_download_period=0x7f0d0012;
        public static final int rss_xml_re_download_period=0x7f0d0011;
        public static final int screen_density=0x7f0d0020;
        public static final int short_wait_time=0x7f0d0019;
        public static final int small_heap=0x7f0d0027;
        public static final int snippet_max_size=0x7f0d0037;
        public static final int splash_time=0x7f0d0000;
        public static final int squared_distance_before_full_duration=0x7f0d0038;
        public static final int structure_xml_redownload_period=0x7f0d003d;
        public static final int swipe_max_off_path=0x7f0d0022;
        public static final int swipe_min_distance=0x7f0d0021;
        public static final int swipe_threshold_velocity=0x7f0d0023;
        public static final int targetSDKVersion=0x7f0d000f;
        public static final int thread_sleep_long=0x7f0d0016;
        public static final int thread_sleep_normal=0x7f0d0015;
        public static final int thread_sleep_shot=0x7f0d0014;
        public static final int thread_sleep_very_long=0x7f0d0017;
        public static final int time_between_rss_downloads=0x7f0d0046;
        public static final int time_between_user_actions=0x7f0d0010;
        public static final int very_small_heap=0x7f0d0026;
    };
    public static final class id {
        public static final int action_bar_info=0x7f0e000e;
        public static final int actionbar_articles=0x7f0e0006;
        public static final int actionbar_compat=0x7f0e0001;
        public static final int actionbar_compat_logo=0x7f0e0002;
        public static final int actionbar_compat_text=0x7f0e0003;
        public static final int actionbar_contact=0x7f0e000a;
        public static final int actionbar_help=0x7f0e000b;
        public static final int actionbar_hit_zone_indicator=0x7f0e0009;
        public static final int actionbar_indeterminate_progress=0x7f0e0000;
        public static final int actionbar_pages=0x7f0e0008;
        public static final int actionbar_search=0x7f0e0007;
        public static final int actionbar_sections=0x7f0e0005;
        public static final int actionbar_title=0x7f0e0004;
        public static final int advanced_options=0x7f0e00f1;
        public static final int advanced_search_button=0x7f0e00ed;
        public static final int alternative_input=0x7f0e003a;
        public static final int archive_search_interface=0x7f0e00f8;
        public static final int archive_search_results=0x7f0e00fa;
        public static final int archive_snippet=0x7f0e004b;
        public static final int artciles_list_header_title=0x7f0e0069;
        public static final int article_content=0x7f0e004f;
        public static final int article_fragment=0x7f0e0050;
        public static final int article_gallery_caption=0x7f0e0052;
        public static final int article_gallery_title_view=0x7f0e0040;
        public static final int article_header_layout=0x7f0e0056;
        public static final int article_image_thumb=0x7f0e0066;
        public static final int article_logo=0x7f0e005c;
        public static final int article_logo_text=0x7f0e005b;
        public static final int article_next=0x7f0e0060;
        public static final int article_next_zone=0x7f0e0065;
        public static final int article_page=0x7f0e0058;
        public static final int article_previous=0x7f0e005f;
        public static final int article_previous_zone=0x7f0e0064;
        public static final int article_published=0x7f0e0057;
        public static final int article_root=0x7f0e004c;
        public static final int article_root_parent=0x7f0e005e;
        public static final int article_separator=0x7f0e0059;
        public static final int article_share=0x7f0e003d;
        public static final int article_splitter=0x7f0e004e;
        public static final int article_t2s=0x7f0e005a;
        public static final int article_thumb=0x7f0e003f;
        public static final int article_zoom=0x7f0e0061;
        public static final int article_zoom_in=0x7f0e0055;
        public static final int article_zoom_out=0x7f0e0054;
        public static final int articlebar_title=0x7f0e000f;
        public static final int articles_buttons_layout=0x7f0e003c;
        public static final int articles_list_complex_subtitle=0x7f0e0068;
        public static final int articles_list_complex_title=0x7f0e0067;
        public static final int articles_list_fragment=0x7f0e005d;
        public static final int articles_zoom_buttons_layout=0x7f0e0053;
        public static final int auth=0x7f0e006c;
        public static final int auth_button=0x7f0e003b;
        public static final int auth_container=0x7f0e006d;
        public static final int auth_progress=0x7f0e006b;
        public static final int authenticate_fragment=0x7f0e006a;
        public static final int background=0x7f0e00c0;
        public static final int button=0x7f0e0091;
        public static final int button_group=0x7f0e0035;
        public static final int button_layout=0x7f0e009a;
        public static final int buttons_table=0x7f0e00b6;
        public static final int buy_buttons=0x7f0e0070;
        public static final int buy_cancel=0x7f0e0047;
        public static final int buy_login=0x7f0e0046;
        public static final int cancel_button=0x7f0e00a0;
        public static final int catalog_cover=0x7f0e006f;
        public static final int catalog_date=0x7f0e006e;
        public static final int clear_archive_search_results=0x7f0e0111;
        public static final int clear_date_from=0x7f0e00f3;
        public static final int clear_date_to=0x7f0e00f5;
        public static final int clear_search=0x7f0e00e9;
        public static final int context_cancel=0x7f0e010f;
        public static final int context_continue=0x7f0e010c;
        public static final int context_delete=0x7f0e010e;
        public static final int context_pause=0x7f0e010b;
        public static final int context_show=0x7f0e010d;
        public static final int continue_catalog_button=0x7f0e009e;
        public static final int create_subscription=0x7f0e00b9;
        public static final int dateSliderButLayout=0x7f0e0073;
        public static final int dateSliderCancelButton=0x7f0e0074;
        public static final int dateSliderContainer=0x7f0e0071;
        public static final int dateSliderOkButton=0x7f0e0075;
        public static final int dateSliderTitleText=0x7f0e0076;
        public static final int date_from=0x7f0e00f2;
        public static final int date_to=0x7f0e00f4;
        public static final int delete_catalog_button=0x7f0e009f;
        public static final int deleting_selector=0x7f0e00aa;
        public static final int demo_button=0x7f0e0072;
        public static final int divider=0x7f0e00f9;
        public static final int download_progress=0x7f0e00a6;
        public static final int download_progress_indeterminate=0x7f0e00a8;
        public static final int download_progress_text=0x7f0e00a7;
        public static final int edition_grid=0x7f0e0079;
        public static final int edition_title_view=0x7f0e007a;
        public static final int edition_title_view_subfolder=0x7f0e007c;
        public static final int edition_view_item_image=0x7f0e007b;
        public static final int forgotten_password_login=0x7f0e0044;
        public static final int forgotten_password_root=0x7f0e007d;
        public static final int full_content_webview=0x7f0e0085;
        public static final int full_rss_category_title=0x7f0e0041;
        public static final int full_rss_content_fragment=0x7f0e0086;
        public static final int full_rss_content_pane=0x7f0e008f;
        public static final int full_rss_content_top=0x7f0e0082;
        public static final int full_rss_divider=0x7f0e0084;
        public static final int full_rss_list_fragment=0x7f0e008e;
        public static final int gallery_fragment=0x7f0e0097;
        public static final int gallery_fragment_sections=0x7f0e002e;
        public static final int gallery_title=0x7f0e0092;
        public static final int header=0x7f0e004d;
        public static final int headline=0x7f0e008a;
        public static final int horitonal_line=0x7f0e0094;
        public static final int image_gallery=0x7f0e0093;
        public static final int image_item_text=0x7f0e0043;
        public static final int invisible=0x7f0e00c3;
        public static final int items=0x7f0e0090;
        public static final int kiosk_menu=0x7f0e0105;
        public static final int kiosk_progress=0x7f0e0098;
        public static final int kiosk_view_item_image=0x7f0e0099;
        public static final int left=0x7f0e0062;
        public static final int library_grid=0x7f0e00a2;
        public static final int library_view_item_date=0x7f0e00a4;
        public static final int library_view_item_image=0x7f0e00a5;
        public static final int library_view_item_layout=0x7f0e00a3;
        public static final int linearLayout=0x7f0e00d5;
        public static final int linear_layout=0x7f0e00c4;
        public static final int link_button_google=0x7f0e0033;
        public static final int link_button_velrotor=0x7f0e0034;
        public static final int list_category_all_button=0x7f0e0030;
        public static final int list_category_buttons=0x7f0e002f;
        public static final int list_headline_text=0x7f0e0031;
        public static final int list_rss_logo=0x7f0e0032;
        public static final int login_cancel=0x7f0e00b7;
        public static final int login_email=0x7f0e00b0;
        public static final int login_forgotten_password=0x7f0e0045;
        public static final int login_forgotten_password_button=0x7f0e0081;
        public static final int login_forgotten_password_email=0x7f0e0080;
        public static final int login_forgotten_password_email_text=0x7f0e007f;
        public static final int login_forgotten_password_text=0x7f0e007e;
        public static final int login_fragment=0x7f0e00bb;
        public static final int login_layout=0x7f0e00ab;
        public static final int login_login=0x7f0e00b8;
        public static final int login_logout=0x7f0e0039;
        public static final int login_password=0x7f0e00b1;
        public static final int login_progress=0x7f0e00bc;
        public static final int login_subscription_number=0x7f0e00b5;
        public static final int menu_archive=0x7f0e0021;
        public static final int menu_archive_search=0x7f0e0024;
        public static final int menu_articles=0x7f0e0026;
        public static final int menu_back=0x7f0e0027;
        public static final int menu_cancel=0x7f0e002b;
        public static final int menu_clear_search_history=0x7f0e0112;
        public static final int menu_contact=0x7f0e001d;
        public static final int menu_custom_rss=0x7f0e010a;
        public static final int menu_delete_all=0x7f0e002c;
        public static final int menu_demo=0x7f0e0018;
        public static final int menu_edit=0x7f0e002a;
        public static final int menu_edition=0x7f0e0016;
        public static final int menu_forward=0x7f0e0028;
        public static final int menu_full_rss=0x7f0e001b;
        public static final int menu_gallery=0x7f0e0022;
        public static final int menu_help=0x7f0e0017;
        public static final int menu_hitzone_indicator=0x7f0e001a;
        public static final int menu_home=0x7f0e0029;
        public static final int menu_info=0x7f0e0014;
        public static final int menu_kiosk=0x7f0e0010;
        public static final int menu_library=0x7f0e0013;
        public static final int menu_link_google=0x7f0e001e;
        public static final int menu_link_velrotor=0x7f0e001f;
        public static final int menu_login=0x7f0e0011;
        public static final int menu_logout=0x7f0e0012;
        public static final int menu_page_bar=0x7f0e001c;
        public static final int menu_pages=0x7f0e0019;
        public static final int menu_preferences=0x7f0e0025;
        public static final int menu_search_articles=0x7f0e0110;
        public static final int menu_sections=0x7f0e0015;
        public static final int menu_spread=0x7f0e0023;
        public static final int menu_web_tv=0x7f0e0020;
        public static final int next=0x7f0e00eb;
        public static final int no_results=0x7f0e00fd;
        public static final int off_app_subscription_button=0x7f0e0103;
        public static final int options=0x7f0e00a1;
        public static final int page=0x7f0e00c8;
        public static final int page_bar_bottom=0x7f0e00cf;
        public static final int page_bar_top=0x7f0e00ce;
        public static final int page_bar_view_item_image=0x7f0e00c6;
        public static final int page_bar_view_item_image2=0x7f0e00c7;
        public static final int page_bar_view_item_text=0x7f0e0038;
        public static final int page_bar_view_text=0x7f0e00c5;
        public static final int page_control_view=0x7f0e002d;
        public static final int page_loading=0x7f0e00c9;
        public static final int page_next_page=0x7f0e00cb;
        public static final int page_prev_page=0x7f0e00ca;
        public static final int page_view=0x7f0e000d;
        public static final int page_view_old=0x7f0e000c;
        public static final int page_zoom_controls=0x7f0e00cc;
        public static final int pages=0x7f0e00c1;
        public static final int pages_images1=0x7f0e00d3;
        public static final int pages_images2=0x7f0e00d4;
        public static final int pages_layout=0x7f0e00d2;
        public static final int pages_next=0x7f0e00d1;
        public static final int pages_previous=0x7f0e00d0;
        public static final int pages_title=0x7f0e0037;
        public static final int password_dialog_email=0x7f0e00da;
        public static final int password_dialog_spinner=0x7f0e00d9;
        public static final int pause_catalog_button=0x7f0e009d;
        public static final int previous=0x7f0e00ea;
        public static final int progress=0x7f0e00fb;
        public static final int progress_bar_preference=0x7f0e00db;
        public static final int progress_bar_text=0x7f0e00dc;
        public static final int radio_button_group=0x7f0e0036;
        public static final int region_button=0x7f0e0048;
        public static final int region_group=0x7f0e0106;
        public static final int restart_catalog_button=0x7f0e009c;
        public static final int right=0x7f0e0063;
        public static final int rows_and_results=0x7f0e00f6;
        public static final int rss_back_button=0x7f0e0089;
        public static final int rss_category_title=0x7f0e0087;
        public static final int rss_category_title_nav=0x7f0e0088;
        public static final int rss_first=0x7f0e00de;
        public static final int rss_image_fragment=0x7f0e0095;
        public static final int rss_image_progress=0x7f0e00e1;
        public static final int rss_image_view_item_image=0x7f0e00e2;
        public static final int rss_layout=0x7f0e00dd;
        public static final int rss_list_fragment=0x7f0e00e0;
        public static final int rss_second=0x7f0e00df;
        public static final int rss_view_pager=0x7f0e0042;
        public static final int search=0x7f0e00f0;
        public static final int search_article_page=0x7f0e00e6;
        public static final int search_article_snippet=0x7f0e00e7;
        public static final int search_article_title=0x7f0e00e4;
        public static final int search_articles_date=0x7f0e00e5;
        public static final int search_bar_layout=0x7f0e00cd;
        public static final int search_box=0x7f0e00e3;
        public static final int search_container=0x7f0e00ee;
        public static final int search_query=0x7f0e00ef;
        public static final int search_results=0x7f0e00e8;
        public static final int search_results_list_view=0x7f0e00fe;
        public static final int section_dialog_gallery=0x7f0e0051;
        public static final int section_fragment_seperator=0x7f0e0100;
        public static final int section_fragment_text=0x7f0e00ff;
        public static final int section_view_item_image=0x7f0e0101;
        public static final int share=0x7f0e0083;
        public static final int show_catalog_button=0x7f0e009b;
        public static final int shown_kiosk_menu=0x7f0e008d;
        public static final int shown_rss_layout=0x7f0e0096;
        public static final int simple_search_button=0x7f0e00ec;
        public static final int snippet_button_layout=0x7f0e0049;
        public static final int snippet_open=0x7f0e004a;
        public static final int snippet_presentation=0x7f0e00fc;
        public static final int splash=0x7f0e00ac;
        public static final int splash_view_root=0x7f0e0102;
        public static final int star=0x7f0e00a9;
        public static final int status_icon=0x7f0e00bd;
        public static final int status_progress=0x7f0e00bf;
        public static final int status_text=0x7f0e00be;
        public static final int sub_headline=0x7f0e008b;
        public static final int subscription_dialog_message_password=0x7f0e00d7;
        public static final int subscription_dialog_message_post=0x7f0e00d8;
        public static final int subscription_dialog_message_pre=0x7f0e00d6;
        public static final int subscription_number_login=0x7f0e00b2;
        public static final int tab_bar_button=0x7f0e0104;
        public static final int tabbar=0x7f0e0078;
        public static final int text_login_more_information=0x7f0e00ba;
        public static final int text_login_with_pm=0x7f0e00af;
        public static final int text_login_with_pm_headline=0x7f0e00ae;
        public static final int text_login_with_sn=0x7f0e00b4;
        public static final int text_login_with_sn_headline=0x7f0e00b3;
        public static final int text_test=0x7f0e003e;
        public static final int time=0x7f0e008c;
        public static final int toggle_advanced_options=0x7f0e00f7;
        public static final int username_password_login=0x7f0e00ad;
        public static final int visible=0x7f0e00c2;
        public static final int voucher=0x7f0e0107;
        public static final int warning_on_number_of_downloads_view=0x7f0e0077;
        public static final int webpage_view_root=0x7f0e0109;
        public static final int webview=0x7f0e0108;
    };
    public static final class drawable {
        public static final int action_bar_archive=0x7f020000;
        public static final int action_bar_archive_white=0x7f020001;
        public static final int action_bar_info_white=0x7f020002;
        public static final int action_bar_list=0x7f020003;
        public static final int action_bar_list_white=0x7f020004;
        public static final int action_bar_pages=0x7f020005;
        public static final int action_bar_pages_white=0x7f020006;
        public static final int action_bar_search=0x7f020007;
        public static final int action_bar_search_white=0x7f020008;
        public static final int action_bar_sections=0x7f020009;
        public static final int action_bar_sections_white=0x7f02000a;
        public static final int action_bar_settings=0x7f02000b;
        public static final int action_bar_settings_white=0x7f02000c;
        public static final int action_bar_share=0x7f02000d;
        public static final int action_bar_spread=0x7f02000e;
        public static final int action_bar_spread_white=0x7f02000f;
        public static final int actionbar_background=0x7f020010;
        public static final int actionbar_compat_button=0x7f020011;
        public static final int actionbar_compat_separator=0x7f020012;
        public static final int back=0x7f020013;
        public static final int back_button=0x7f020014;
        public static final int back_button_pressed=0x7f020015;
        public static final int back_dark=0x7f020016;
        public static final int back_white=0x7f020017;
        public static final int background_gradient=0x7f020018;
        public static final int background_gradient_reversed=0x7f020019;
        public static final int bigger=0x7f02001a;
        public static final int black_button=0x7f02001b;
        public static final int bottom_shadow=0x7f02001c;
        public static final int btn_bg_pressed=0x7f02001d;
        public static final int btn_bg_selected=0x7f02001e;
        public static final int btn_radio_holo_light=0x7f02001f;
        public static final int btn_radio_off_disabled_focused_holo_light=0x7f020020;
        public static final int btn_radio_off_disabled_holo_light=0x7f020021;
        public static final int btn_radio_off_focused_holo_light=0x7f020022;
        public static final int btn_radio_off_holo_light=0x7f020023;
        public static final int btn_radio_off_pressed_holo_light=0x7f020024;
        public static final int btn_radio_on_disabled_focused_holo_light=0x7f020025;
        public static final int btn_radio_on_disabled_holo_light=0x7f020026;
        public static final int btn_radio_on_focused_holo_light=0x7f020027;
        public static final int btn_radio_on_holo_light=0x7f020028;
        public static final int btn_radio_on_pressed_holo_light=0x7f020029;
        public static final int button_text_color=0x7f02002a;
        public static final int circle=0x7f02002b;
        public static final int dark_button=0x7f02002c;
        public static final int dark_edittext=0x7f02002d;
        public static final int down_black=0x7f02002e;
        public static final int edit_text_holo_light=0x7f02002f;
        public static final int editions=0x7f020030;
        public static final int forward_dark=0x7f020031;
        public static final int forward_white=0x7f020032;
        public static final int full_rss_list_item_selector=0x7f020033;
        public static final int full_rss_list_selector_background=0x7f020034;
        public static final int green_button=0x7f020035;
        public static final int help=0x7f020036;
        public static final int help_light=0x7f020037;
        public static final int hitzone_indicator_button=0x7f020038;
        public static final int home=0x7f020039;
        public static final int home_inactive=0x7f02003a;
        public static final int home_white=0x7f02003b;
        public static final int horizontal_gradient_solid_left=0x7f02003c;
        public static final int horizontal_gradient_solid_right=0x7f02003d;
        public static final int ic_menu_save=0x7f02003e;
        public static final int icon=0x7f02003f;
        public static final int info=0x7f020040;
        public static final int kiosk=0x7f020041;
        public static final int left_shadow=0x7f020042;
        public static final int library=0x7f020043;
        public static final int light_background=0x7f020044;
        public static final int light_background_gradient=0x7f020045;
        public static final int link=0x7f020046;
        public static final int list_focused_holo=0x7f020047;
        public static final int list_longpressed_holo=0x7f020048;
        public static final int list_pressed_holo_light=0x7f020049;
        public static final int list_selector=0x7f02004a;
        public static final int list_selector_background_transition_holo_light=0x7f02004b;
        public static final int list_selector_color_selected=0x7f02004c;
        public static final int list_selector_color_un_selected=0x7f02004d;
        public static final int list_selector_disabled_holo_light=0x7f02004e;
        public static final int list_selector_holo_light=0x7f02004f;
        public static final int list_selector_white=0x7f020050;
        public static final int login=0x7f020051;
        public static final int logo=0x7f020052;
        public static final int logo_narrow=0x7f020053;
        public static final int magnifyer=0x7f020054;
        public static final int menubar_compat_button=0x7f020055;
        public static final int missing_image=0x7f020056;
        public static final int more_dots_dark=0x7f020057;
        public static final int more_dots_ligth=0x7f020058;
        public static final int more_grey=0x7f020059;
        public static final int next_black=0x7f02005a;
        public static final int next_white=0x7f02005b;
        public static final int pages_black=0x7f02005c;
        public static final int password=0x7f02005d;
        public static final int password_button=0x7f02005e;
        public static final int password_selected=0x7f02005f;
        public static final int previous_black=0x7f020060;
        public static final int previous_white=0x7f020061;
        public static final int progress_horizontal=0x7f020062;
        public static final int red_black_border=0x7f020063;
        public static final int red_button=0x7f020064;
        public static final int red_library_background=0x7f020065;
        public static final int right_shadow=0x7f020066;
        public static final int rss=0x7f020067;
        public static final int selected_circle=0x7f020068;
        public static final int selected_for_delete=0x7f020069;
        public static final int share=0x7f02006a;
        public static final int shelf=0x7f02006b;
        public static final int shelf_black=0x7f02006c;
        public static final int slide_down_background=0x7f02006d;
        public static final int slide_up_background=0x7f02006e;
        public static final int slider_back=0x7f02006f;
        public static final int slideshow=0x7f020070;
        public static final int smaller=0x7f020071;
        public static final int spinner_background_holo_light=0x7f020072;
        public static final int spinner_default_holo_light=0x7f020073;
        public static final int spinner_disabled_holo_light=0x7f020074;
        public static final int spinner_focused_holo_light=0x7f020075;
        public static final int spinner_pressed_holo_light=0x7f020076;
        public static final int splash=0x7f020077;
        public static final int sub_honeycomb_action_bar_back_icon=0x7f020097;
        public static final int sub_honeycomb_actionbar_archive_icon=0x7f02009e;
        public static final int sub_honeycomb_actionbar_info_icon=0x7f02009c;
        public static final int sub_honeycomb_actionbar_list_icon=0x7f02009a;
        public static final int sub_honeycomb_actionbar_pages_icon=0x7f020098;
        public static final int sub_honeycomb_actionbar_search_icon=0x7f02009b;
        public static final int sub_honeycomb_actionbar_sections_icon=0x7f020099;
        public static final int sub_honeycomb_actionbar_settings_icon=0x7f02009d;
        public static final int sub_honeycomb_actionbar_webpage_back=0x7f02009f;
        public static final int sub_honeycomb_actionbar_webpage_forward=0x7f0200a0;
        public static final int sub_honeycomb_actionbar_webpage_home=0x7f0200a1;
        public static final int tabbar_archive=0x7f020078;
        public static final int tabbar_archive_white=0x7f020079;
        public static final int tabbar_background=0x7f02007a;
        public static final int tabbar_demo=0x7f02007b;
        public static final int tabbar_edition=0x7f02007c;
        public static final int tabbar_edition_white=0x7f02007d;
        public static final int tabbar_help=0x7f02007e;
        public static final int tabbar_kiosk=0x7f02007f;
        public static final int tabbar_library=0x7f020080;
        public static final int tabbar_link=0x7f020081;
        public static final int tabbar_link_white=0x7f020082;
        public static final int tabbar_list=0x7f020083;
        public static final int tabbar_list_white=0x7f020084;
        public static final int tabbar_login=0x7f020085;
        public static final int tabbar_pages=0x7f020086;
        public static final int tabbar_rss=0x7f020087;
        public static final int tabbar_rss_white=0x7f020088;
        public static final int tabbar_search=0x7f020089;
        public static final int tabbar_sections=0x7f02008a;
        public static final int tabbar_settings=0x7f02008b;
        public static final int tabbar_settings_white=0x7f02008c;
        public static final int tabbar_spread=0x7f02008d;
        public static final int textfield_activated_holo_light=0x7f02008e;
        public static final int textfield_default_holo_light=0x7f02008f;
        public static final int textfield_disabled_focused_holo_light=0x7f020090;
        public static final int textfield_disabled_holo_light=0x7f020091;
        public static final int textfield_focused_holo_light=0x7f020092;
        public static final int top_shadow=0x7f020093;
        public static final int up_black=0x7f020094;
        public static final int white_border_button=0x7f020095;
        public static final int widget_preview=0x7f020096;
    };
    public static final class dimen {
        public static final int actionbar_compat_button_padding=0x7f0c0030;
        public static final int actionbar_compat_button_size=0x7f0c001a;
        public static final int actionbar_compat_height=0x7f0c0019;
        public static final int article_image_scale_factor=0x7f0c0000;
        public static final int article_side_padding=0x7f0c0031;
        public static final int body_padding_large=0x7f0c001f;
        public static final int body_padding_medium=0x7f0c001e;
        public static final int catalog_cover_size=0x7f0c001d;
        public static final int change_zoom_factor_when_clicking=0x7f0c0007;
        public static final int day_slider_width=0x7f0c0015;
        public static final int decelate_interpolator_factor=0x7f0c000c;
        public static final int default_double_click_max_zoom_level=0x7f0c0002;
        public static final int default_double_click_min_zoom_level=0x7f0c0001;
        public static final int default_landscape_double_click_max_zoom_level=0x7f0c0003;
        public static final int hitzone_indicator_font=0x7f0c0032;
        public static final int hitzone_indicator_height=0x7f0c0034;
        public static final int hitzone_indicator_width=0x7f0c0033;
        public static final int image_gallery_fragment_width_factor=0x7f0c0012;
        public static final int image_size_when_no_reflection_landscape=0x7f0c000f;
        public static final int image_size_when_no_reflection_portrait=0x7f0c000e;
        public static final int kiosk_image_fraction=0x7f0c000d;
        public static final int kiosk_progress_size=0x7f0c002f;
        public static final int kiosk_size_of_reflection=0x7f0c0008;
        public static final int margin_between_spread=0x7f0c0025;
        public static final int margin_extra_small=0x7f0c0020;
        public static final int margin_large=0x7f0c0023;
        public static final int margin_normal=0x7f0c0022;
        public static final int margin_small=0x7f0c0021;
        public static final int margin_xlarge=0x7f0c0024;
        public static final int max_scale_factor=0x7f0c0005;
        public static final int max_scale_factor_before_considering_normal_scale=0x7f0c0004;
        public static final int min_scale_factor=0x7f0c0006;
        public static final int month_slider_width=0x7f0c0014;
        public static final int page_bar_initial_height=0x7f0c0010;
        public static final int page_bar_margin=0x7f0c002e;
        public static final int page_bar_page_height=0x7f0c0011;
        public static final int percentage_clickable=0x7f0c000b;
        public static final int region_slider_height=0x7f0c0018;
        public static final int region_slider_width=0x7f0c0017;
        public static final int section_size_of_reflection=0x7f0c0009;
        public static final int section_view_image_height=0x7f0c0035;
        public static final int section_view_image_width=0x7f0c0036;
        public static final int size_for_side_click=0x7f0c000a;
        public static final int speaker_image_padding=0x7f0c002c;
        public static final int speaker_image_size=0x7f0c002b;
        public static final int tab_bar_button_height=0x7f0c001c;
        public static final int tab_bar_button_width=0x7f0c001b;
        public static final int text_size_extra_small=0x7f0c0026;
        public static final int text_size_large=0x7f0c0029;
        public static final int text_size_medium=0x7f0c0028;
        public static final int text_size_small=0x7f0c0027;
        public static final int text_size_xlarge=0x7f0c002a;
        public static final int vendor_image_size=0x7f0c002d;
        public static final int width_of_image=0x7f0c0016;
        public static final int year_slider_width=0x7f0c0013;
    };
    public static final class color {
        public static final int AliceBlue=0x7f090071;
        public static final int AntiqueWhite=0x7f090067;
        public static final int Aqua=0x7f0900c1;
        public static final int Aquamarine=0x7f0900a6;
        public static final int Azure=0x7f09006f;
        public static final int Beige=0x7f09006c;
        public static final int Bisque=0x7f090052;
        public static final int Black=0x7f0900d0;
        public static final int BlanchedAlmond=0x7f090050;
        public static final int Blue=0x7f0900cc;
        public static final int BlueViolet=0x7f09009f;
        public static final int Brown=0x7f090093;
        public static final int BurlyWood=0x7f090079;
        public static final int CadetBlue=0x7f0900b1;
        public static final int Chartreuse=0x7f0900a7;
        public static final int Chocolate=0x7f090083;
        public static final int Coral=0x7f09005c;
        public static final int CornflowerBlue=0x7f0900b0;
        public static final int Cornsilk=0x7f09004c;
        public static final int Crimson=0x7f09007c;
        public static final int Cyan=0x7f0900c2;
        public static final int DarkBlue=0x7f0900ce;
        public static final int DarkCyan=0x7f0900c8;
        public static final int DarkGoldenrod=0x7f09008b;
        public static final int DarkGray=0x7f090092;
        public static final int DarkGreen=0x7f0900cb;
        public static final int DarkKhaki=0x7f090088;
        public static final int DarkMagenta=0x7f09009d;
        public static final int DarkOliveGreen=0x7f0900b2;
        public static final int DarkOrange=0x7f09005b;
        public static final int DarkOrchid=0x7f090096;
        public static final int DarkRed=0x7f09009e;
        public static final int DarkSalmon=0x7f090076;
        public static final int DarkSeaGreen=0x7f09009b;
        public static final int DarkSlateBlue=0x7f0900b5;
        public static final int DarkSlateGray=0x7f0900bb;
        public static final int DarkTurquoise=0x7f0900c6;
        public static final int DarkViolet=0x7f090098;
        public static final int DeepPink=0x7f090060;
        public static final int DeepSkyBlue=0x7f0900c7;
        public static final int DimGray=0x7f0900ae;
        public static final int DodgerBlue=0x7f0900bf;
        public static final int FireBrick=0x7f09008c;
        public static final int FloralWhite=0x7f09004a;
        public static final int ForestGreen=0x7f0900bd;
        public static final int Fuchsia=0x7f090061;
        public static final int Gainsboro=0x7f09007b;
        public static final int GhostWhite=0x7f090069;
        public static final int Gold=0x7f090056;
        public static final int Goldenrod=0x7f09007e;
        public static final int Gray=0x7f0900a2;
        public static final int Green=0x7f0900ca;
        public static final int GreenYellow=0x7f090090;
        public static final int Honeydew=0x7f090070;
        public static final int HotPink=0x7f09005d;
        public static final int IndianRed=0x7f090085;
        public static final int Indigo=0x7f0900b3;
        public static final int Ivory=0x7f090046;
        public static final int Khaki=0x7f090072;
        public static final int Lavender=0x7f090077;
        public static final int LavenderBlush=0x7f09004e;
        public static final int LawnGreen=0x7f0900a8;
        public static final int LemonChiffon=0x7f09004b;
        public static final int LightBlue=0x7f090091;
        public static final int LightCoral=0x7f090073;
        public static final int LightCyan=0x7f090078;
        public static final int LightGoldenrodYellow=0x7f090065;
        public static final int LightGreen=0x7f09009a;
        public static final int LightGrey=0x7f090081;
        public static final int LightPink=0x7f090058;
        public static final int LightSalmon=0x7f09005a;
        public static final int LightSeaGreen=0x7f0900be;
        public static final int LightSkyBlue=0x7f0900a0;
        public static final int LightSlateGray=0x7f0900aa;
        public static final int LightSteelBlue=0x7f09008e;
        public static final int LightYellow=0x7f090047;
        public static final int Lime=0x7f0900c4;
        public static final int LimeGreen=0x7f0900ba;
        public static final int Linen=0x7f090066;
        public static final int Magenta=0x7f090062;
        public static final int Maroon=0x7f0900a5;
        public static final int MediumAquamarine=0x7f0900af;
        public static final int MediumBlue=0x7f0900cd;
        public static final int MediumOrchid=0x7f09008a;
        public static final int MediumPurple=0x7f090099;
        public static final int MediumSeaGreen=0x7f0900b9;
        public static final int MediumSlateBlue=0x7f0900a9;
        public static final int MediumSpringGreen=0x7f0900c5;
        public static final int MediumTurquoise=0x7f0900b4;
        public static final int MediumVioletRed=0x7f090086;
        public static final int MidnightBlue=0x7f0900c0;
        public static final int MintCream=0x7f09006a;
        public static final int MistyRose=0x7f090051;
        public static final int Moccasin=0x7f090053;
        public static final int NavajoWhite=0x7f090054;
        public static final int Navy=0x7f0900cf;
        public static final int OldLace=0x7f090064;
        public static final int Olive=0x7f0900a3;
        public static final int OliveDrab=0x7f0900ac;
        public static final int Orange=0x7f090059;
        public static final int OrangeRed=0x7f09005f;
        public static final int Orchid=0x7f09007f;
        public static final int PaleGoldenrod=0x7f090074;
        public static final int PaleGreen=0x7f090097;
        public static final int PaleTurquoise=0x7f09008f;
        public static final int PaleVioletRed=0x7f09007d;
        public static final int PapayaWhip=0x7f09004f;
        public static final int PeachPuff=0x7f090055;
        public static final int Peru=0x7f090084;
        public static final int Pink=0x7f090057;
        public static final int Plum=0x7f09007a;
        public static final int PowderBlue=0x7f09008d;
        public static final int Purple=0x7f0900a4;
        public static final int Red=0x7f090063;
        public static final int RosyBrown=0x7f090089;
        public static final int RoyalBlue=0x7f0900b7;
        public static final int SaddleBrown=0x7f09009c;
        public static final int Salmon=0x7f090068;
        public static final int SandyBrown=0x7f09006e;
        public static final int SeaGreen=0x7f0900bc;
        public static final int Seashell=0x7f09004d;
        public static final int Sienna=0x7f090094;
        public static final int Silver=0x7f090087;
        public static final int SkyBlue=0x7f0900a1;
        public static final int SlateBlue=0x7f0900ad;
        public static final int SlateGray=0x7f0900ab;
        public static final int Snow=0x7f090049;
        public static final int SpringGreen=0x7f0900c3;
        public static final int SteelBlue=0x7f0900b6;
        public static final int Tan=0x7f090082;
        public static final int Teal=0x7f0900c9;
        public static final int Thistle=0x7f090080;
        public static final int Tomato=0x7f09005e;
        public static final int Turquoise=0x7f0900b8;
        public static final int Violet=0x7f090075;
        public static final int Wheat=0x7f09006d;
        public static final int White=0x7f090045;
        public static final int WhiteSmoke=0x7f09006b;
        public static final int Yellow=0x7f090048;
        public static final int YellowGreen=0x7f090095;
        public static final int action_bar_button_background_color=0x7f09000e;
        public static final int action_bar_center=0x7f09000c;
        public static final int action_bar_end=0x7f09000d;
        public static final int action_bar_start=0x7f09000b;
        public static final int action_bar_text_color=0x7f09000f;
        public static final int aqua=0x7f09003e;
        public static final int article_list_divider=0x7f090007;
        public static final int article_list_section_background=0x7f090005;
        public static final int article_list_section_text=0x7f090004;
        public static final int article_overlay=0x7f090021;
        public static final int article_splitter=0x7f090009;
        public static final int articles_view_article_background=0x7f090008;
        public static final int background_gradient_end=0x7f090011;
        public static final int background_gradient_start=0x7f090010;
        public static final int black=0x7f090044;
        public static final int blue=0x7f090042;
        public static final int dark_blue=0x7f090034;
        public static final int dark_green=0x7f090033;
        public static final int dark_grey=0x7f090031;
        public static final int dark_red=0x7f090032;
        public static final int external_browser_background=0x7f090017;
        public static final int fuchsia=0x7f090037;
        public static final int full_rss_category_font=0x7f09001f;
        public static final int full_rss_category_font_selected=0x7f090020;
        public static final int full_rss_list_pressed_background=0x7f09001e;
        public static final int full_rss_list_selected_background=0x7f09001d;
        public static final int full_rss_selected_text_color=0x7f09001c;
        public static final int full_rss_unselected_text_color=0x7f09001b;
        public static final int gray=0x7f09003a;
        public static final int green=0x7f090041;
        public static final int grey=0x7f090030;
        public static final int hit_zone_click=0x7f090023;
        public static final int hitzone_indicator=0x7f090024;
        public static final int hitzone_indicator_font=0x7f090025;
        public static final int hitzone_overlay=0x7f090022;
        public static final int invincible=0x7f09002e;
        public static final int light_background=0x7f090014;
        public static final int light_background_gradient_end=0x7f090013;
        public static final int light_background_gradient_start=0x7f090012;
        public static final int light_grey=0x7f09002f;
        public static final int lime=0x7f09003f;
        public static final int logo=0x7f09000a;
        public static final int maroon=0x7f09003d;
        public static final int missing_image=0x7f090000;
        public static final int navy=0x7f090043;
        public static final int olive=0x7f09003b;
        public static final int page_bar_button_font=0x7f090026;
        public static final int page_bar_button_font_selected=0x7f090027;
        public static final int page_control_circle_color=0x7f090018;
        public static final int purple=0x7f09003c;
        public static final int red=0x7f090038;
        public static final int rss_background=0x7f090019;
        public static final int rss_text=0x7f09001a;
        public static final int search_background=0x7f090028;
        public static final int search_bar_background=0x7f09002c;
        public static final int search_field_background=0x7f09002d;
        public static final int search_foreground=0x7f090029;
        public static final int search_text_color=0x7f09002b;
        public static final int search_text_field_color=0x7f09002a;
        public static final int section_default_color=0x7f090006;
        public static final int selected=0x7f090001;
        public static final int selected_article=0x7f090002;
        public static final int silver=0x7f090039;
        public static final int special_green=0x7f0900d1;
        public static final int tabbar_gradient_end=0x7f090016;
        public static final int tabbar_gradient_start=0x7f090015;
        public static final int teal=0x7f090040;
        public static final int un_selected_article=0x7f090003;
        public static final int white=0x7f090035;
        public static final int yellow=0x7f090036;
    };
    public static final class bool {
        public static final int actionbar_info=0x7f0b0021;
        public static final int actionbar_login=0x7f0b004d;
        public static final int actionbar_use_icons=0x7f0b0042;
        public static final int activate_long_click_in_section_activity=0x7f0b0037;
        public static final int activite_long_click_in_pages_activity=0x7f0b0039;
        public static final int archive_enabled=0x7f0b002c;
        public static final int archive_search_enabled=0x7f0b002e;
        public static final int archive_search_no_issue_on_date_warning=0x7f0b002d;
        public static final int article_actionbar_button_article=0x7f0b0065;
        public static final int article_actionbar_button_hit_zones=0x7f0b0067;
        public static final int article_actionbar_button_page_bar=0x7f0b0068;
        public static final int article_actionbar_button_pages=0x7f0b0063;
        public static final int article_actionbar_button_search=0x7f0b0066;
        public static final int article_actionbar_button_sections=0x7f0b0064;
        public static final int article_gallery=0x7f0b0019;
        public static final int article_image_use_style_before_class=0x7f0b000d;
        public static final int article_support_article_images=0x7f0b0009;
        public static final int article_support_article_images_in_list=0x7f0b000a;
        public static final int article_support_page_images=0x7f0b000b;
        public static final int article_use_category_in_list=0x7f0b000c;
        public static final int authenticate_auto_resize=0x7f0b0041;
        public static final int authenticate_item_use_title=0x7f0b0074;
        public static final int auto_download_enable=0x7f0b0050;
        public static final int back_from_article_opens_spread=0x7f0b000e;
        public static final int catalog_has_xml=0x7f0b0001;
        public static final int catalog_have_sections=0x7f0b001b;
        public static final int debug=0x7f0b0000;
        public static final int disable_scroll_on_kiosk_web_fragment=0x7f0b0072;
        public static final int edition_enable_selection_save=0x7f0b005c;
        public static final int edition_view_enabled=0x7f0b005a;
        public static final int enable_share_article=0x7f0b0013;
        public static final int enable_share_article_with_full_content=0x7f0b0014;
        public static final int enable_share_article_with_token=0x7f0b0015;
        public static final int extended_search_enabled=0x7f0b002f;
        public static final int full_rss_category_button_enabled=0x7f0b0056;
        public static final int full_rss_change_title_on_category_change=0x7f0b0057;
        public static final int full_rss_enabled=0x7f0b0052;
        public static final int full_rss_ignore_error_downloading_content=0x7f0b0054;
        public static final int full_rss_redraw_when_portrait_to_landscape=0x7f0b0055;
        public static final int full_rss_zoom=0x7f0b0053;
        public static final int go_directly_to_login_activity=0x7f0b0033;
        public static final int go_directly_to_login_activity_ignore_empty=0x7f0b0034;
        public static final int have_emediate_ads=0x7f0b005d;
        public static final int hide_google_analytics_opt_out_option=0x7f0b006d;
        public static final int hide_google_cloud_messaging_opt_out_option=0x7f0b006f;
        public static final int hide_navigate_buttons=0x7f0b0010;
        public static final int hide_page_bar=0x7f0b001f;
        public static final int kiosk_actionbar_button_contact=0x7f0b0060;
        public static final int kiosk_actionbar_button_help=0x7f0b0062;
        public static final int kiosk_actionbar_button_info=0x7f0b0061;
        public static final int kiosk_use_publication_title=0x7f0b0030;
        public static final int library_item_use_title=0x7f0b0048;
        public static final int lowerCaseFirstLetter=0x7f0b006c;
        public static final int multiple_editions=0x7f0b006a;
        public static final int open_interstitial_in_app_webpage_activity_browser=0x7f0b003c;
        public static final int page_bar_bottom=0x7f0b001d;
        public static final int page_bar_show_page_number=0x7f0b0020;
        public static final int page_bar_show_section_buttons=0x7f0b001e;
        public static final int remove_actionbar_in_authview=0x7f0b0040;
        public static final int remove_empty_folders_structure_edition=0x7f0b006e;
        public static final int remove_logo_in_kioskActivity=0x7f0b006b;
        public static final int reverse_kiosk_gallery=0x7f0b0029;
        public static final int reverse_section_gallery=0x7f0b0036;
        public static final int rss_image_enabled=0x7f0b0059;
        public static final int rss_use_browser=0x7f0b004f;
        public static final int save_xml_content=0x7f0b0051;
        public static final int section_show_title=0x7f0b0038;
        public static final int set_subfolder_layout=0x7f0b0073;
        public static final int should_check_fullrss_access=0x7f0b0058;
        public static final int show_actionbar_icons_pre_honeycomb=0x7f0b004c;
        public static final int show_article_ad_image=0x7f0b0012;
        public static final int show_article_category_name=0x7f0b0016;
        public static final int show_article_logo=0x7f0b0002;
        public static final int show_article_page_image=0x7f0b0011;
        public static final int show_article_section_icon=0x7f0b0018;
        public static final int show_article_section_name=0x7f0b0017;
        public static final int show_date_in_spread_view=0x7f0b0025;
        public static final int show_hit_zone_click=0x7f0b0027;
        public static final int show_hit_zones=0x7f0b0026;
        public static final int show_navigate_arrows=0x7f0b000f;
        public static final int show_page_numbering_in_spread_view=0x7f0b0023;
        public static final int show_section_colors_in_article=0x7f0b0007;
        public static final int show_section_name=0x7f0b003a;
        public static final int showing_section_in_article=0x7f0b0006;
        public static final int single_catalog=0x7f0b003e;
        public static final int spread_all_hitzone_are_clickable=0x7f0b0043;
        public static final int spread_all_hitzone_are_only_clickable_with_hitzone_indicator=0x7f0b0044;
        public static final int spread_hide_action_bar=0x7f0b0045;
        public static final int spread_hide_action_bar_with_user_click=0x7f0b0046;
        public static final int structure_edition_view_enabled=0x7f0b005b;
        public static final int subscription_number_login=0x7f0b004b;
        public static final int support_show_sections_in_kiosk_view=0x7f0b0032;
        public static final int use_bookmarks=0x7f0b0022;
        public static final int use_date_slider=0x7f0b003d;
        public static final int use_doubleclick_to_close_article_view=0x7f0b0005;
        public static final int use_dynamic_web_fragment=0x7f0b005f;
        public static final int use_external_oauth=0x7f0b0031;
        public static final int use_fling_animations=0x7f0b004e;
        public static final int use_issue_number_in_spreadview=0x7f0b0024;
        public static final int use_login=0x7f0b002a;
        public static final int use_logo=0x7f0b003f;
        public static final int use_logout=0x7f0b002b;
        public static final int use_old_ads_system=0x7f0b005e;
        public static final int use_page_bar=0x7f0b001c;
        public static final int use_reflections_in_kiosk=0x7f0b0028;
        public static final int use_reflections_in_section=0x7f0b0035;
        public static final int use_region_slider=0x7f0b0070;
        public static final int use_star_in_library=0x7f0b0047;
        public static final int use_structure_slider=0x7f0b0071;
        public static final int use_volume_buttons_as_page_up_down=0x7f0b003b;
        public static final int username_password_login=0x7f0b004a;
        public static final int using_article_splitter_category_color=0x7f0b001a;
        public static final int using_overlay_articles=0x7f0b0003;
        public static final int using_standard_zoom=0x7f0b0008;
        public static final int using_text_logo=0x7f0b0004;
        public static final int validate_always=0x7f0b0049;
        public static final int webpage_actionbar_navigation_buttons=0x7f0b0069;
    };
    public static final class attr {
        public static final int action_url=0x7f01001e;
        public static final int actionbarCompatButtonStyle=0x7f010001;
        public static final int actionbarCompatLogoStyle=0x7f010004;
        public static final int actionbarCompatProgressIndicatorStyle=0x7f010002;
        public static final int actionbarCompatSeparatorStyle=0x7f010003;
        public static final int actionbarCompatTextStyle=0x7f010005;
        public static final int button_id=0x7f010021;
        public static final int check_access=0x7f010019;
        public static final int childHeight=0x7f01000b;
        public static final int childWidth=0x7f01000a;
        public static final int default_link=0x7f01000f;
        public static final int demo_catalog=0x7f01001b;
        public static final int demo_customer=0x7f01001a;
        public static final int disable_scroll=0x7f01000e;
        public static final int drawable=0x7f010020;
        public static final int fallback_url=0x7f01000d;
        public static final int full_rss_url=0x7f010018;
        public static final int hdpi_url=0x7f010016;
        public static final int icon=0x7f010013;
        public static final int independent=0x7f01000c;
        public static final int labelerClass=0x7f010008;
        public static final int labelerFormat=0x7f010009;
        public static final int layout=0x7f010014;
        public static final int layout_id=0x7f01001c;
        public static final int ldpi_url=0x7f010017;
        public static final int max_lines=0x7f010015;
        public static final int name=0x7f010012;
        public static final int open_external=0x7f01001f;
        public static final int optional_click_view_id=0x7f01001d;
        public static final int optional_landscape_link=0x7f010010;
        public static final int rss_url=0x7f010011;
        public static final int shelfBackground=0x7f010000;
        public static final int textHeaderMaxLines=0x7f010006;
        public static final int trackAbstractMaxLines=0x7f010007;
        public static final int width=0x7f010022;
    };
    public static final class array {
        public static final int authenticate_fragment_sections=0x7f08000a;
        public static final int buy_product_ids=0x7f080000;
        public static final int buy_product_ids_provisional=0x7f080003;
        public static final int buy_products_description=0x7f080001;
        public static final int buy_products_description_provisional=0x7f080004;
        public static final int buy_products_drawables=0x7f080002;
        public static final int custom_rss_category_titles=0x7f080025;
        public static final int custom_rss_list_categories=0x7f080024;
        public static final int edition_activity_sorting=0x7f08000b;
        public static final int edition_folder_ids=0x7f08000d;
        public static final int edition_titles=0x7f08000c;
        public static final int full_rss_bottom_level_categories=0x7f080021;
        public static final int full_rss_bottom_level_titles=0x7f080022;
        public static final int full_rss_category_titles=0x7f080023;
        public static final int full_rss_navigation_levels=0x7f080026;
        public static final int full_rss_root_categories=0x7f08001b;
        public static final int full_rss_root_titles=0x7f08001c;
        public static final int full_rss_solar_level_categories=0x7f08001f;
        public static final int full_rss_solar_level_titles=0x7f080020;
        public static final int full_rss_wind_level_categories=0x7f08001d;
        public static final int full_rss_wind_level_titles=0x7f08001e;
        public static final int link_buttons_text=0x7f080013;
        public static final int menu_link_ids=0x7f08000f;
        public static final int menu_links=0x7f080010;
        public static final int menu_links_small_devices=0x7f080011;
        public static final int month_names=0x7f080014;
        public static final int month_short_names=0x7f080015;
        public static final int page_bar_show_hide_ids=0x7f080009;
        public static final int remove_activity_logo=0x7f08000e;
        public static final int section_coloring_ids=0x7f080008;
        public static final int section_colors=0x7f080006;
        public static final int section_name_colors=0x7f080005;
        public static final int section_thumbs=0x7f080007;
        public static final int storage_locations=0x7f080018;
        public static final int storage_locations_values=0x7f080012;
        public static final int web_page_link_regex=0x7f080019;
        public static final int web_page_link_replacement=0x7f08001a;
        public static final int weekdays=0x7f080016;
        public static final int weekdays_short=0x7f080017;
    };
    public static final class animator {
        public static final int fade_in=0x7f050000;
        public static final int fade_out=0x7f050001;
        public static final int fragment_slide_left_to_right_in=0x7f050002;
        public static final int fragment_slide_left_to_right_out=0x7f050003;
    };
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int rss_animation_in=0x7f040002;
        public static final int rss_animation_out=0x7f040003;
        public static final int slide_left_to_right_in=0x7f040004;
        public static final int slide_left_to_right_out=0x7f040005;
        public static final int slide_rigth_to_left_in=0x7f040006;
        public static final int slide_rigth_to_left_out=0x7f040007;
    };
}
