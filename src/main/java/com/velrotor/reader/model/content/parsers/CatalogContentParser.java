/*
 * Parses a catalog XML stream in one SAX pass inside the constructor and exposes the results
 * through getters. The constructor hands the stream to a private handler. The handler's
 * startElement, characters and endElement callbacks switch in* flags, collect text into builders,
 * and build Article, HitZone, Section, Category and Enrichment objects as each element closes.
 * Catalog-wide fields become one CatalogID, created lazily the first time an item or a caller asks
 * for it and then shared by the items built after that. Parsing has finished by the time the
 * constructor returns, so the getters only read the handler's completed state.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogContentParser {

	/**
	 * Class.toString() gives "class " followed by the fully qualified name, and that whole string
	 * is the log tag.
	 */
	private static final String TAG = CatalogContentParser.class.toString();

	/**
	 * Holds every parsed result; each public getter below delegates to it, so a parser instance is
	 * read-only once constructed.
	 */
	private final CatalogContentHandler contentHandler;

	/**
	 * Reads the whole stream before returning and closes it in every case. SAX and
	 * parser-configuration failures are logged and rethrown as IOException, while IOExceptions
	 * raised during reading pass through unchanged. The Context supplies only the buffer size and
	 * the log message strings.
	 */
	public CatalogContentParser(InputStream inputStream, Context context) throws IOException {
		// Create handler
		this.contentHandler = new CatalogContentHandler();

		// Start parsing
		try {
			// A fresh factory and parser per instance, so one CatalogContentParser never shares
			// parser state with another.
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Elements are matched by localName, which only a namespace-aware parser reports
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			// Features and the content handler are set on the XMLReader itself because parsing is
			// driven through it rather than through SAXParser.parse.
			XMLReader xmlReader = saxParser.getXMLReader();

			// Do not resolve external entities; ignored where the reader does not support these features
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}

			// The handler must be registered before parse, since every callback writes into it.
			xmlReader.setContentHandler(this.contentHandler);
			// Because SAX receives a Reader, the bytes are decoded as UTF-8 whatever encoding the
			// XML declaration names. The BufferedReader size comes from an integer resource.
			xmlReader.parse(new InputSource(new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), context.getResources().getInteger(
					R.integer.buffer_size_2k))));
		} catch (SAXException e) {
			// The full exception and stack trace are logged here, because the IOException thrown
			// below keeps only the message text.
			Log.e(CatalogContentParser.TAG, context.getString(R.string.log_debug_sax_parser_exception), e);
			// Converting to IOException gives callers a single checked exception type for both
			// read and parse failures.
			throw new IOException(e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e(CatalogContentParser.TAG, context.getString(R.string.log_debug_parser_configuration_caught), e);
			throw new IOException(e.getMessage());
		} finally {
			// Runs after success and after any exception, so the caller's stream is always closed
			// and must not be read again.
			if (inputStream != null) {
				inputStream.close();
			}
		}

	}

	/**
	 * If no article, hitzone, section or enrichment end created the CatalogID during parsing, this
	 * call creates it from the catalog fields collected by the end of the document.
	 */
	public CatalogID getCatalogID() {
		return this.contentHandler.getCatalogID();
	}

	/**
	 * Null when the document had no articles element. Otherwise it is the handler's own list in
	 * document order.
	 */
	public List<Article> getArticles() {
		return this.contentHandler.getArticles();
	}

	/**
	 * Null when no hitzones element appeared; otherwise hitzones in the order they closed.
	 */
	public List<HitZone> getHitZones() {
		return this.contentHandler.getHitZones();
	}

	/**
	 * Null when no sections element appeared. Sections whose label text was empty are not in the
	 * list.
	 */
	public List<Section> getSections() {
		return this.contentHandler.getSections();
	}

	/**
	 * Null when no categories element appeared. Categories with empty names are not in the list.
	 */
	public List<Category> getCategories() {
		return this.contentHandler.getCategories();
	}

	/**
	 * Null when no enrichments element appeared; otherwise enrichments in document order.
	 */
	public List<Enrichment> getEnrichments() {
		return this.contentHandler.getEnrichments();
	}

	/**
	 * SAX callback target built as a flag-driven state machine. startElement raises an in* flag,
	 * characters appends text to the builder chosen by the flags currently up, and endElement
	 * lowers the flag or, for an item element, builds the object and resets that item's fields.
	 * Branch order in all three callbacks decides which meaning a shared element name such as
	 * title, page or path gets.
	 */
	private static class CatalogContentHandler extends DefaultHandler {

		/**
		 * Element names are compared to the namespace-aware localName. Z_POSITION is an attribute
		 * name, not an element name.
		 */
		private static final String ARTICLE = "article";
		private static final String ARTICLES = "articles";
		private static final String HITZONE = "hitzone";
		private static final String HITZONES = "hitzones";
		private static final String SECTION = "section";
		private static final String SECTIONS = "sections";
		private static final String CATEGORY = "category";
		private static final String CATEGORIES = "categories";
		private static final String IMAGE = "image";
		private static final String IMAGES = "images";
		private static final String ENRICHMENT = "enrichment";
		private static final String ENRICHMENTS = "enrichments";
		private static final String Z_POSITION = "z-position";

		/**
		 * Catalog-wide values that feed the single CatalogID. Numeric ones stay -1 until their
		 * element holds a parsable number.
		 */
		private StringBuilder title = new StringBuilder();
		private StringBuilder published = new StringBuilder();
		private int pages = -1;
		private StringBuilder customer = new StringBuilder();
		private int catalog = -1;
		private int width = -1;
		private int height = -1;
		private int bytes = -1;
		private int version = -1;
		private StringBuilder folderID = new StringBuilder();
		private StringBuilder type = new StringBuilder();

		/**
		 * Shared by articles and hitzones. Each article or hitzone end rebuilds or resets them, so
		 * the next item starts empty.
		 */
		private int page = -1;
		private StringBuilder refID = new StringBuilder();
		private StringBuilder articleSuperTitle = new StringBuilder();
		private StringBuilder articleTitle = new StringBuilder();
		private StringBuilder articleSubtitle = new StringBuilder();
		/**
		 * Defaults to 1 and goes back to 1 after each article, hitzone and enrichment. Path
		 * elements and hitzone elements overwrite it from their z-position attribute.
		 */
		private int zPosition = 1;
		private StringBuilder path = new StringBuilder();
		private StringBuilder blurb = new StringBuilder();
		private StringBuilder byLine = new StringBuilder();
		private StringBuilder content = new StringBuilder();
		/**
		 * Stays null until an images element opens inside an article, so an article without one
		 * receives a null image list.
		 */
		private List<Image> images = null;

		/**
		 * Fields of the image currently open. They are rebuilt or reset to -1 at each image end.
		 */
		private StringBuilder small = new StringBuilder();
		private StringBuilder medium = new StringBuilder();
		private StringBuilder large = new StringBuilder();
		private StringBuilder caption = new StringBuilder();
		private int imageWidth = -1;
		private int imageHeight = -1;

		private StringBuilder extraContent = new StringBuilder();

		/**
		 * Page range read from the attributes of the current section or category. Both kinds of
		 * element share these fields and reset them to -1 when they close.
		 */
		private int first = -1;
		private int last = -1;

		private int sectionWidth = -1;
		private int sectionHeight = -1;

		/**
		 * Taken from the category's colors attribute; it is null when that attribute is absent.
		 */
		private String colors = "";

		private StringBuilder sectionLabel = new StringBuilder();
		private StringBuilder categoryName = new StringBuilder();
		/**
		 * Scratch buffer for numeric element text. It is cleared at every element start so that
		 * parseNumber only sees the text of the element currently open.
		 */
		private StringBuilder numberText = new StringBuilder();

		/**
		 * Enrichment values use their own builders and flags, so they never mix with the article
		 * and hitzone fields.
		 */
		private StringBuilder enrichmentRefID = new StringBuilder();
		private int enrichmentPage = -1;
		private StringBuilder enrichmentPath = new StringBuilder();
		private StringBuilder enrichmentUrl = new StringBuilder();

		// Objects
		private CatalogID catalogID = null;
		/**
		 * Each list is created when its container element starts. If a container element appears
		 * twice, the second start replaces the list and drops the earlier items.
		 */
		private List<Article> articles = null;
		private List<HitZone> hitzones = null;
		private List<Section> sections = null;
		private List<Category> categories = null;
		private List<Enrichment> enrichments = null;

		/**
		 * Each flag is true only between its element's start and end tags. Catalog-level and
		 * article-level title share inTitle.
		 */
		private boolean inSuperTitle = false;
		private boolean inTitle = false;
		private boolean inSubtitle = false;
		private boolean inPublished = false;
		private boolean inPages = false;
		private boolean inCustomer = false;
		private boolean inCatalog = false;
		private boolean inWidth = false;
		private boolean inHeight = false;
		private boolean inBytes = false;
		private boolean inVersion = false;
		private boolean inFolderID = false;
		private boolean inType = false;

		/**
		 * Article-level flags. inRefID, inPath and inPage are also raised for hitzone children.
		 */
		private boolean inArticle = false;
		private boolean inPage = false;
		private boolean inRefID = false;
		private boolean inPath = false;
		private boolean inBlurb = false;
		private boolean inContent = false;
		private boolean inByLine = false;
		private boolean inExtra = false;

		/**
		 * Image flags are gated by inImage at start, so small, medium, large and caption only
		 * count inside an image.
		 */
		private boolean inImage = false;
		private boolean inSmall = false;
		private boolean inMedium = false;
		private boolean inLarge = false;
		private boolean inCaption = false;

		private boolean inHitZone = false;

		private boolean inSection = false;

		private boolean inCategory = false;

		/**
		 * Enrichment child flags are raised only while inEnrichment is true.
		 */
		private boolean inEnrichment = false;
		private boolean inEnrichmentRefID = false;
		private boolean inEnrichmentPath = false;
		private boolean inEnrichmentPage = false;
		private boolean inEnrichmentUrl = false;

		/**
		 * Routes each text chunk by the current in* flags. The article branches must stay ahead of
		 * the catalog-level ones: article and catalog titles share inTitle, and articles and
		 * hitzones share inRefID, inPath and inPage with the same builders. Text fields append
		 * because SAX may split one element's text over several calls. Numeric fields reparse the
		 * text collected so far in their element on each call.
		 */
		@Override
		public final void characters(char[] ch, int start, int length) {
			// ------------------------------------
			// ARTICLE
			// ------------------------------------
			if (this.inArticle && this.inPage) // ARTICLE-PAGE
			{
				// Splits are handled by re-parsing the accumulated text. For example, "12"
				// delivered as "1" then "2" yields page 1 and then 12.
				this.page = this.parseNumber(this.page, ch, start, length);
			} else if (this.inArticle && this.inRefID) // ARTICLE-REFID
			{
				this.refID.append(ch, start, length);
			} else if (this.inArticle && this.inSuperTitle) // ARTICLE-SUPERTITLE
			{
				this.articleSuperTitle.append(ch, start, length);
			} else if (this.inArticle && this.inTitle) // ARTICLE-TITLE
			{
				this.articleTitle.append(ch, start, length);
			} else if (this.inArticle && this.inSubtitle) // ARTICLE-SUBTITLE
			{
				this.articleSubtitle.append(ch, start, length);
			} else if (this.inArticle && this.inBlurb) // ARTICLE-BLURB
			{
				this.blurb.append(ch, start, length);
			} else if (this.inArticle && this.inPath) // ARTICLE-PATH
			{
				this.path.append(ch, start, length);
			} else if (this.inArticle && this.inExtra && this.inContent) // ARTICLE-EXTRA-CONTENT
			{
				// Must come before the plain content branch, because content nested in extra also
				// has inContent set and would otherwise go to the main content.
				this.extraContent.append(ch, start, length);
			} else if (this.inArticle && this.inContent) // ARTICLE-CONTENT
			{
				this.content.append(ch, start, length);
			} else if (this.inArticle && this.inByLine) // ARTICLE-BYLINE
			{
				this.byLine.append(ch, start, length);
			} else if (this.inArticle && this.inSmall) // ARTICLE-IMAGE-SMALL
			{
				this.small.append(ch, start, length);
			} else if (this.inArticle && this.inMedium) // ARTICLE IMAGE MEDIUM
			{
				this.medium.append(ch, start, length);
			} else if (this.inArticle && this.inLarge) // ARTICLE-IMAGE-LARGE
			{
				this.large.append(ch, start, length);
			} else if (this.inArticle && this.inCaption) // ARTICLE-IMAGE-CAPTION
			{
				this.caption.append(ch, start, length);
			}
			// ------------------------------------
			// HITZONE
			// ------------------------------------
			else if (this.inHitZone && this.inRefID) // HITZONE-REFID
			{
				// A hitzone reuses the article's refID and path builders. That is safe because an
				// article end and a hitzone end both replace them.
				this.refID.append(ch, start, length);
			} else if (this.inHitZone && this.inPath) // HITZONE- PATH
			{
				this.path.append(ch, start, length);
			} else if (this.inHitZone && this.inPage) // HITZONE-PAGE
			{
				// Same accumulate-and-reparse rule as the article page; a hitzone page with no
				// digits stays -1.
				this.page = this.parseNumber(this.page, ch, start, length);
			}
			// ------------------------------------
			// SECTION
			// ------------------------------------
			else if (this.inSection) // SECTION-CONTENT
			{
				// The label may arrive over several text calls, so it is collected here and the
				// Section is created at the element end.
				this.sectionLabel.append(ch, start, length);
			}
			// ------------------------------------
			// CATEGORY
			// ------------------------------------
			else if (this.inCategory) // CATEGORY-CONTENT
			{
				// The name may arrive over several text calls, so it is collected here and the
				// Category is created at the element end.
				this.categoryName.append(ch, start, length);
			}
			// ------------------------------------
			// CATALOG - TEXT
			// ------------------------------------
			else if (this.inTitle) { // TITLE
				// Only reached when inArticle is false, so this collects the catalog title rather
				// than an article title.
				this.title.append(ch, start, length);
			} else if (this.inPublished) { // PUBLISHED
				this.published.append(ch, start, length);
			} else if (this.inPages) // PAGES
			{
				// The catalog-level numbers below follow the parseNumber rule: blank or sign-only
				// text keeps -1.
				this.pages = this.parseNumber(this.pages, ch, start, length);
			} else if (this.inCustomer) // CUSTOMER
			{
				this.customer.append(ch, start, length);
			} else if (this.inCatalog) // CATALOG
			{
				this.catalog = this.parseNumber(this.catalog, ch, start, length);
			} else if (this.inWidth) // CATALOG-WIDTH
			{
				this.width = this.parseNumber(this.width, ch, start, length);
			} else if (this.inHeight) // CATALOG-HEIGHT
			{
				this.height = this.parseNumber(this.height, ch, start, length);
			} else if (this.inBytes) // CATALOG-BYTES
			{
				this.bytes = this.parseNumber(this.bytes, ch, start, length);
			} else if (this.inVersion) // CATALOG-VERSION
			{
				this.version = this.parseNumber(this.version, ch, start, length);
			} else if (this.inFolderID) // CATALOG-FOLDERID
			{
				this.folderID.append(ch, start, length);
			} else if (this.inType) // CATALOG-TYPE (AKA ISARCHIVE)
			{
				// isArchive later compares this text to "archive" exactly.
				this.type.append(ch, start, length);
			}
			// ------------------------------------
			// ENRICHMENT
			// ------------------------------------
			else if (this.inEnrichmentRefID) // ENRICHMENT-REFID
			{
				this.enrichmentRefID.append(ch, start, length);
			} else if (this.inEnrichmentPath) // ENRICHMENT-PATH
			{
				this.enrichmentPath.append(ch, start, length);
			} else if (this.inEnrichmentPage) { // ENRICHMENT-PAGE
				// The enrichment page starts at -1 and goes back to -1 at each enrichment end.
				this.enrichmentPage = this.parseNumber(this.enrichmentPage, ch, start, length);
			}
			else if (this.inEnrichmentUrl) // ENRICHMENT-URL
			{
				this.enrichmentUrl.append(ch, start, length);
			}
		}

		@Override
		public final void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Runs before any branch, so each element start begins a new numeric buffer even when
			// the element is not numeric.
			this.numberText.setLength(0);
			// ------------------------------------
			// ARTICLE
			// ------------------------------------
			if (CatalogContentParser.CatalogContentHandler.ARTICLES.equals(localName)) { // START-ARTICLES
				// The container is checked before the item name. Both have to be matched ahead of
				// the child branches that depend on inArticle.
				this.articles = new ArrayList<Article>();
			} else if (CatalogContentParser.CatalogContentHandler.ARTICLE.equals(localName)) { // START-ARTICLE
				// From here until the article end, child names such as title, page or path take
				// their article meaning.
				this.inArticle = true;
			} else if (this.inArticle && "extra".equals(localName)) // START-ARTICLE-EXTRA
			{
				// extra is tested before content. Content nested in extra therefore raises both
				// inExtra and inContent, which characters uses to tell them apart.
				this.inExtra = true;
			} else if (this.inArticle && "page".equals(localName)) { // START-ARTICLE-PAGE
				this.inPage = true;
			} else if (this.inArticle && "refid".equals(localName)) { // START-ARTICLE-REFID
				this.inRefID = true;
			} else if (this.inArticle && "supertitle".equals(localName)) { // START-ARTICLE-SUPERTITLE
				this.inSuperTitle = true;
			} else if (this.inArticle && "title".equals(localName)) { // START-ARTICLE-TITLE
				// Sets the shared inTitle flag. characters still routes the text to articleTitle
				// because its article branch is checked first.
				this.inTitle = true;
			} else if (this.inArticle && "subtitle".equals(localName)) { // START-ARTICLE-SUBTITLE
				this.inSubtitle = true;
			} else if (this.inArticle && "blurb".equals(localName)) { // START-ARTICLE-BLURB
				this.inBlurb = true;
			} else if (this.inArticle && "path".equals(localName)) { // START-ARTICLE-PATH
				this.inPath = true;
				// Reads z-position from the path element. A path without the attribute sets
				// zPosition back to 1.
				this.zPosition = parseZPosition(attributes);
			} else if (this.inArticle && "content".equals(localName)) { // START-ARTICLE-CONTENT
				this.inContent = true;
			} else if (this.inArticle && "byline".equals(localName)) { // START-ARTICLE-BYLINE
				this.inByLine = true;
			} else if (this.inArticle && CatalogContentParser.CatalogContentHandler.IMAGES.equals(localName)) { // START-ARTICLE-IMAGES
				// A new list for each images element. Every later image end inside the article
				// appends to it.
				this.images = new ArrayList<Image>();
			} else if (this.inArticle && CatalogContentParser.CatalogContentHandler.IMAGE.equals(localName)) { // START-ARTICLE-IMAGE
				this.inImage = true;

				// Absent width or height gives 0 here, not -1. A value that is not an integer
				// makes Integer.parseInt throw NumberFormatException.
				String width = attributes.getValue("width");
				this.imageWidth = 0;
				if (width != null) {
					this.imageWidth = Integer.parseInt(width);
				}

				this.imageHeight = 0;
				String height = attributes.getValue("height");
				if (height != null) {
					this.imageHeight = Integer.parseInt(height);
				}
			} else if (this.inImage && "small".equals(localName)) { // START-ARTICLE-IMAGE-SMALL
				// inImage is the only gate, so these four children are recognised in any open
				// image.
				this.inSmall = true;
			} else if (this.inImage && "medium".equals(localName)) // START-ARTICLE-IMAGE-MEDIUM
			{
				this.inMedium = true;
			} else if (this.inImage && "large".equals(localName)) { // START-ARTICLE-IMAGE-LARGE
				this.inLarge = true;
			} else if (this.inImage && "caption".equals(localName)) { // START-ARTICLE-IMAGE-CAPTION
				this.inCaption = true;
			}
			// ------------------------------------
			// HITZONE
			// ------------------------------------
			else if (CatalogContentParser.CatalogContentHandler.HITZONES.equals(localName)) { // START-HITZONES
				// The hitzones list must exist before any hitzone end, since that end adds to it
				// without a null check.
				this.hitzones = new ArrayList<HitZone>();
			} else if (CatalogContentParser.CatalogContentHandler.HITZONE.equals(localName)) { // START-HITZONE
				this.inHitZone = true;
				// Takes z-position from the hitzone element. A nested path start reads it again
				// and wins. For example, hitzone z-position="3" with a path that has no attribute
				// ends with zPosition 1.
				this.zPosition = parseZPosition(attributes);
			} else if (this.inHitZone && "refid".equals(localName)) { // START-HITZONE-REFID
				this.inRefID = true;
			} else if (this.inHitZone && "path".equals(localName)) { // START-HITZONE-PATH
				this.inPath = true;
				this.zPosition = parseZPosition(attributes);
			} else if (this.inHitZone && "page".equals(localName)) { // START-HITZONE-PAGE
				this.inPage = true;
			}
			// ------------------------------------
			// SECTION
			// ------------------------------------
			else if (CatalogContentParser.CatalogContentHandler.SECTIONS.equals(localName)) { // START-SECTIONS
				this.sections = new ArrayList<Section>();
			} else if (CatalogContentParser.CatalogContentHandler.SECTION.equals(localName)) { // START-SECTION
				this.inSection = true;
				// Both first and last are required: a missing attribute passes null to
				// Integer.parseInt, which throws NumberFormatException.
				this.first = Integer.parseInt(attributes.getValue("first"));
				this.last = Integer.parseInt(attributes.getValue("last"));

				// getIndex returns -1 when the attribute is absent, and in that case the field is
				// left as it is.
				int width = attributes.getIndex("width");
				if (width != -1) {
					this.sectionWidth = Integer.parseInt(attributes.getValue(width));
				}

				int height = attributes.getIndex("height");
				if (height != -1) {
					this.sectionHeight = Integer.parseInt(attributes.getValue(height));
				}
			}
			// ------------------------------------
			// CATEGORY
			// ------------------------------------
			else if (CatalogContentParser.CatalogContentHandler.CATEGORIES.equals(localName)) { // START-CATEGORIES
				this.categories = new ArrayList<Category>();
			} else if (CatalogContentParser.CatalogContentHandler.CATEGORY.equals(localName)) { // START-CATEGORY
				this.inCategory = true;
				// Categories share first and last with sections and need the same two attributes.
				this.first = Integer.parseInt(attributes.getValue("first"));
				this.last = Integer.parseInt(attributes.getValue("last"));
				this.colors = attributes.getValue("colors");
			}
			// ------------------------------------
			// CATALOG
			// ------------------------------------
			else if ("title".equals(localName)) { // START-TITLE
				// Catalog elements are matched only after every item branch has failed, so article
				// and hitzone children with these names never land here.
				this.inTitle = true;
			} else if ("published".equals(localName)) { // START-PUBLISHED
				this.inPublished = true;
			} else if ("pages".equals(localName)) { // START-PAGES
				this.inPages = true;
			} else if ("customer".equals(localName)) { // START-CUSTOMER
				this.inCustomer = true;
			} else if ("catalog".equals(localName)) { // START-CATALOG
				this.inCatalog = true;
			} else if ("width".equals(localName)) { // START-WIDTH
				this.inWidth = true;
			} else if ("height".equals(localName)) { // START-HEIGHT
				this.inHeight = true;
			} else if ("bytes".equals(localName)) { // START-BYTES
				this.inBytes = true;
			} else if ("version".equals(localName)) { // START-VERSION
				this.inVersion = true;
			} else if ("folderID".equals(localName)) { // START-FOLDERID
				this.inFolderID = true;
			} else if ("type".equals(localName)) { // START-TYPE
				this.inType = true;
			}
			// ------------------------------------
			// ENRICHMENT
			// ------------------------------------
			else if (CatalogContentParser.CatalogContentHandler.ENRICHMENTS.equals(localName)) { // START-ENRICHMENTS
				// The enrichments list must exist before any enrichment end, since that end adds
				// to it.
				this.enrichments = new ArrayList<Enrichment>();
			} else if (CatalogContentParser.CatalogContentHandler.ENRICHMENT.equals(localName)) { // START-ENRICHMENT
				this.inEnrichment = true;
			} else if (this.inEnrichment && "refid".equals(localName)) { // START-ENRICHMENT-REFID
				this.inEnrichmentRefID = true;
			} else if (this.inEnrichment && "path".equals(localName)) { // START-ENRICHMENT-PATH
				this.inEnrichmentPath = true;
				// Enrichment paths set the shared zPosition just as article and hitzone paths do.
				this.zPosition = parseZPosition(attributes);
			} else if (this.inEnrichment && "page".equals(localName)) { // START-ENRICHMENT-PAGE
				this.inEnrichmentPage = true;
			} else if (this.inEnrichment && "url".equals(localName)) { // START-ENRICHMENT-URL
				this.inEnrichmentUrl = true;
			}
		}

		/**
		 * The attribute is optional. When it is absent the result is 1; z-position="3" gives 3,
		 * and non-numeric text throws NumberFormatException.
		 */
		private int parseZPosition(Attributes attributes) {
			String value = attributes.getValue(Z_POSITION);
			return (value == null) ? 1 : Integer.parseInt(value);
		}

		/**
		 * Appends the chunk to numberText and parses the whole trimmed text so far. For example, "
		 * 4" then "2 " gives 4 and then 42. When the text is still empty or only a sign, current
		 * is returned unchanged.
		 */
		private int parseNumber(int current, char[] ch, int start, int length) {
			String text = this.numberText.append(ch, start, length).toString().trim();
			// Integer.parseInt would throw on "" or a lone sign. Keeping current lets a number
			// split as "-" and "5" end as -5 instead of failing on the first chunk.
			return (text.length() == 0 || "-".equals(text) || "+".equals(text)) ? current : Integer.parseInt(text);
		}

		/**
		 * Mirrors startElement's branch order. The end of an item element builds the object and
		 * resets its fields; the end of any other element lowers its flag.
		 */
		@Override
		public final void endElement(String uri, String localName, String qName) {
			// ------------------------------------
			// ARTICLE
			// ------------------------------------
			if (CatalogContentParser.CatalogContentHandler.ARTICLE.equals(localName)) // END-ARTICLE
			{
				this.inArticle = false;

				// getCatalogID() here can create the CatalogID, which then freezes the catalog
				// fields. Catalog-level elements must therefore come before the first article,
				// hitzone, section or enrichment to be included.
				articles.add(new Article(
						-1,
						this.getCatalogID(),
						this.page,
						this.refID.toString(),
						this.articleTitle.toString(),
						this.path.toString(),
						this.blurb.toString(),
						this.byLine.toString(),
						this.content.toString(),
						this.extraContent.toString(),
						this.articleSubtitle.toString(),
						this.articleSuperTitle.toString(),
						this.zPosition,
						this.images
						));

				// Clears the article fields so the next article does not inherit this one's text,
				// page, z-position or images.
				this.images = null;
				this.page = -1;
				this.byLine = new StringBuilder();
				this.refID = new StringBuilder();
				this.articleSuperTitle = new StringBuilder();
				this.articleTitle = new StringBuilder();
				this.articleSubtitle = new StringBuilder();
				this.zPosition = 1;
				this.path = new StringBuilder();
				this.blurb = new StringBuilder();
				this.content = new StringBuilder();
				this.extraContent = new StringBuilder();
				this.images = null;
			} else if (this.inArticle && "page".equals(localName)) // END-ARTICLE-PAGE
			{
				this.inPage = false;
			} else if (this.inArticle && "refid".equals(localName)) // END-ARTICLE-REFID
			{
				this.inRefID = false;
			} else if (this.inArticle && "supertitle".equals(localName)) // END-ARTICLE-SUPERTITLE
			{
				this.inSuperTitle = false;
			} else if (this.inArticle && "title".equals(localName)) // END-ARTICLE-TITLE
			{
				this.inTitle = false;
			} else if (this.inArticle && "subtitle".equals(localName)) // END-ARTICLE-SUBTITLE
			{
				this.inSubtitle = false;
			} else if (this.inArticle && "blurb".equals(localName)) // END-ARTICLE-BLURB
			{
				this.inBlurb = false;
			} else if (this.inArticle && "path".equals(localName)) // END-ARTICLE-PATH
			{
				this.inPath = false;
			} else if (this.inArticle && "extra".equals(localName)) // END-ARTICLE-EXTRA
			{
				this.inExtra = false;
			} else if (this.inArticle && "content".equals(localName)) // END-ARTICLE-CONTENT
			{
				this.inContent = false;
			} else if (this.inArticle && "byline".equals(localName)) // END-ARTICLE-BYLINE
			{
				this.inByLine = false;
			} else if (CatalogContentParser.CatalogContentHandler.IMAGE.equals(localName)) // END-IMAGE
			{
				this.inImage = false;
				// Adds to the list opened by the enclosing images element; the image end is
				// matched without checking inArticle.
				images.add(new Image(
						null,
						this.small.toString(),
						this.medium.toString(),
						this.large.toString(),
						this.caption.toString(),
						this.imageWidth,
						this.imageHeight));

				this.small = new StringBuilder();
				this.medium = new StringBuilder();
				this.large = new StringBuilder();
				this.caption = new StringBuilder();
				// Reset to -1, although the next image start sets both values again from its
				// attributes.
				this.imageWidth = -1;
				this.imageHeight = -1;
			} else if (this.inImage && "small".equals(localName)) // END-ARTICLE-IMAGE-SMALL
			{
				this.inSmall = false;
			} else if (this.inImage && "medium".equals(localName)) // END-ARTICLE-IMAGE-MEDIUM
			{
				this.inMedium = false;
			} else if (this.inImage && "large".equals(localName)) // END-ARTICLE-IMAGE-LARGE
			{
				this.inLarge = false;
			} else if (this.inCaption && "caption".equals(localName)) // END-ARTICLE-IMAGE-CAPTION
			{
				this.inCaption = false;
			}
			// ------------------------------------
			// HITZONE
			// ------------------------------------
			else if (CatalogContentParser.CatalogContentHandler.HITZONE.equals(localName)) { // END-HITZONE
				// Built from the shared refID, path, page and zPosition, which the hitzone's
				// children filled.
				this.hitzones.add(new HitZone(this.getCatalogID(), this.refID.toString(), this.path.toString(), this.page, this.zPosition));

				// These builders are shared with articles, so both article and hitzone ends must
				// reset them.
				this.refID = new StringBuilder();
				this.path = new StringBuilder();
				this.zPosition = 1;
				this.page = -1;

				this.inHitZone = false;
			} else if (this.inHitZone && "refid".equals(localName)) { // END-HITZONE-REFID
				this.inRefID = false;
			} else if (this.inHitZone && "path".equals(localName)) { // END-HITZONE-PATH
				this.inPath = false;
			} else if (this.inHitZone && "page".equals(localName)) { // END-HITZONE-PAGE
				this.inPage = false;
			}
			// ------------------------------------
			// SECTION
			// ------------------------------------
			else if (CatalogContentParser.CatalogContentHandler.SECTION.equals(localName)) { // END-SECTION
				this.inSection = false;
				// Skips sections with no text at all. Whitespace-only text still counts, since
				// characters keeps it.
				if (this.sectionLabel.length() > 0) {
					this.sections.add(new Section(this.getCatalogID(), this.first, this.last, this.sectionWidth, this.sectionHeight,
							this.sectionLabel.toString()));
				}
				this.sectionLabel = new StringBuilder();
				this.first = -1;
				this.last = -1;
			} else if (CatalogContentParser.CatalogContentHandler.CATEGORY.equals(localName)) { // END-CATEGORY
				this.inCategory = false;
				if (this.categoryName.length() > 0) {
					// Passes the catalogID field directly instead of calling getCatalogID(), so
					// the value is whatever an earlier item end or caller had created by this
					// point.
					this.categories.add(new Category(this.catalogID, this.first, this.last, this.categoryName.toString(), this.colors));
				}
				this.categoryName = new StringBuilder();
				this.first = -1;
				this.last = -1;
				this.colors = "";
			} else if ("title".equals(localName)) { // END-TITLE
				this.inTitle = false;
			} else if ("published".equals(localName)) { // END-PUBLISHED
				this.inPublished = false;
			} else if ("pages".equals(localName)) { // END-PAGES
				this.inPages = false;
			} else if ("customer".equals(localName)) { // END-CUSTOMER
				this.inCustomer = false;
			} else if ("catalog".equals(localName)) { // END-CATALOG
				this.inCatalog = false;
			} else if ("width".equals(localName)) { // END-WIDTH
				this.inWidth = false;
			} else if ("height".equals(localName)) { // END-HEIGHT
				this.inHeight = false;
			} else if ("bytes".equals(localName)) { // END-BYTES
				this.inBytes = false;
			} else if ("version".equals(localName)) { // END-VERSION
				this.inVersion = false;
			} else if ("folderID".equals(localName)) { // END-FOLDERID
				this.inFolderID = false;
			} else if ("type".equals(localName)) { // END-TYPE
				this.inType = false;
			}
			// ------------------------------------
			// ENRICHMENT
			// ------------------------------------
			else if (CatalogContentParser.CatalogContentHandler.ENRICHMENT.equals(localName)) { // END-ENRICHMENT
				// Uses the enrichment-only builders together with the zPosition set by the
				// enrichment's path.
				this.enrichments.add(new Enrichment(this.getCatalogID(), this.enrichmentRefID.toString(), this.enrichmentPath.toString(),
						this.enrichmentPage,
						this.enrichmentUrl.toString(), this.zPosition));
				this.inEnrichment = false;

				this.enrichmentRefID = new StringBuilder();
				this.enrichmentPage = -1;
				this.enrichmentPath = new StringBuilder();
				this.enrichmentUrl = new StringBuilder();
				this.zPosition = 1;
			} else if (this.inEnrichment && "refid".equals(localName)) { // END-ENRICHMENT-REFID
				this.inEnrichmentRefID = false;
			} else if (this.inEnrichment && "path".equals(localName)) { // END-ENRICHMENT-PATH
				this.inEnrichmentPath = false;
			} else if (this.inEnrichment && "page".equals(localName)) { // END-ENRICHMENT-PAGE
				this.inEnrichmentPage = false;
			} else if (this.inEnrichment && "url".equals(localName)) { // END-ENRICHMENT-URL
				this.inEnrichmentUrl = false;
			}
		}

		public CatalogID getCatalogID() {
			// Created once from the catalog fields as they are at the first call. For example, if
			// the first hitzone closes before the pages element, the CatalogID keeps pages -1.
			if (this.catalogID == null) {
				this.catalogID = new CatalogID(-1L, this.customer.toString(), this.published.toString(), this.catalog, this.pages, this.version,
						this.bytes,
						this.height, this.width, this.title.toString(), this.folderID.toString(), this.isArchive(this.type), false, "");
			}

			return this.catalogID;
		}

		/**
		 * Exact, case-sensitive match on the collected text with no trimming, so "Archive" or
		 * "archive" with surrounding whitespace gives false.
		 */
		private boolean isArchive(StringBuilder type) {
			return "archive".equals(type.toString());
		}

		/**
		 * These getters return the handler's own lists, not copies.
		 */
		public List<Article> getArticles() {
			return this.articles;
		}

		public List<HitZone> getHitZones() {
			return this.hitzones;
		}

		public List<Section> getSections() {
			return this.sections;
		}

		public List<Category> getCategories() {
			return this.categories;
		}

		public List<Enrichment> getEnrichments() {
			return this.enrichments;
		}
	}

}
