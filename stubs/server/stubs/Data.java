/*
 * Part of the content server replacement (test side only): reads the data folder stubs/data for
 * stubs.ContentServer. Layout (see stubs/README.md):
 *   issues/<customer>/customer.properties        name of the customer (publication)
 *   issues/<customer>/<catalog>/content.xml       the issue's content XML (CatalogContentParser shape)
 *   issues/<customer>/<catalog>/issue.properties  edition, access (demo|free|paid), product lines
 *   issues/<customer>/<catalog>/pages/            <n>.png full page, <n>_bg.png backdrop, <n>_thumb.png
 *                                                 teaser, <n>.vec vector layer
 *   issues/<customer>/<catalog>/img/              article pictures
 *   feeds/<name>/feed.properties, feed.xml         full-RSS feeds and their access (free|paid)
 *   web/                                          web pages
 * Everything is read again on each request, so edits to the data show at once.
 */
package stubs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

final class Data {

    final File root;

    Data(File root) {
        this.root = root;
    }

    File file(String relativePath) {
        return new File(root, relativePath);
    }

    /** Customer prefixes: the folders under issues/. */
    List<String> customers() {
        List<String> customers = new ArrayList<String>();
        File[] dirs = file("issues").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                customers.add(dir.getName());
            }
        }
        customers.sort(null);
        return customers;
    }

    String customerName(String customer) throws IOException {
        return properties(file("issues/" + customer + "/customer.properties")).getProperty("name", customer);
    }

    /** The customer's issues, newest first (empty list for an unknown customer). */
    List<Issue> issues(String customer) throws IOException {
        List<Issue> issues = new ArrayList<Issue>();
        File[] dirs = file("issues/" + customer).listFiles(f -> new File(f, "content.xml").isFile());
        if (dirs != null) {
            for (File dir : dirs) {
                issues.add(new Issue(customer, dir));
            }
        }
        issues.sort(Comparator.comparing((Issue issue) -> issue.published()).reversed());
        return issues;
    }

    List<Issue> allIssues() throws IOException {
        List<Issue> issues = new ArrayList<Issue>();
        for (String customer : customers()) {
            issues.addAll(issues(customer));
        }
        issues.sort(Comparator.comparing((Issue issue) -> issue.published()).reversed());
        return issues;
    }

    /** The issue, or null when the data has no such issue. */
    Issue issue(String customer, String catalog) throws IOException {
        if (customer == null || catalog == null || !catalog.matches("\\d+") || customer.contains("/") || customer.startsWith(".")) {
            return null;
        }
        File dir = file("issues/" + customer + "/" + catalog);
        return new File(dir, "content.xml").isFile() ? new Issue(customer, dir) : null;
    }

    /** The feed, or null when the data has no such feed. */
    Feed feed(String name) throws IOException {
        File dir = file("feeds/" + name);
        return name.matches("[\\w-]+") && new File(dir, "feed.xml").isFile() ? new Feed(name, dir) : null;
    }

    List<Feed> feeds() throws IOException {
        List<Feed> feeds = new ArrayList<Feed>();
        File[] dirs = file("feeds").listFiles(f -> new File(f, "feed.xml").isFile());
        if (dirs != null) {
            for (File dir : dirs) {
                feeds.add(new Feed(dir.getName(), dir));
            }
        }
        feeds.sort(Comparator.comparing((Feed feed) -> feed.name));
        return feeds;
    }

    static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    static Document parse(File file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            return factory.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /** Text of the first descendant element with this name, or "" when there is none. */
    static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /** One issue folder: its content XML and its kiosk facts. */
    static final class Issue {
        final String customer;
        final File dir;
        final Document content;
        final Properties properties;

        Issue(String customer, File dir) throws IOException {
            this.customer = customer;
            this.dir = dir;
            this.content = parse(new File(dir, "content.xml"));
            this.properties = properties(new File(dir, "issue.properties"));
        }

        Element root() {
            return content.getDocumentElement();
        }

        /** Catalog-level value: a direct child of the root (article titles don't count). */
        String field(String name) {
            List<Element> elements = children(root(), name);
            return elements.isEmpty() ? "" : elements.get(0).getTextContent().trim();
        }

        int catalog() {
            return Integer.parseInt(field("catalog"));
        }

        String published() {
            return field("published");
        }

        String title() {
            return field("title");
        }

        int pages() {
            return Integer.parseInt(field("pages"));
        }

        /** An archive issue has scanned pages only (no backdrop and vector layer). */
        boolean isArchive() {
            return "archive".equals(field("type"));
        }

        /** demo, free or paid. */
        String access() {
            return properties.getProperty("access", "paid");
        }

        boolean isGivenAway() {
            return "demo".equals(access()) || "free".equals(access());
        }

        /** Products sold for this issue: "id|price|description" each. */
        List<String[]> products() {
            List<String[]> products = new ArrayList<String[]>();
            for (String line : properties.getProperty("product", "").split(",")) {
                if (line.contains("|")) {
                    products.add(line.split("\\|", 3));
                }
            }
            return products;
        }

        /** The first page of each section (at least page 1): the issue's front pages. */
        List<Integer> frontPages() {
            List<Integer> pages = new ArrayList<Integer>();
            pages.add(1);
            for (Element section : elements("section")) {
                int first = Integer.parseInt(section.getAttribute("first"));
                if (!pages.contains(first)) {
                    pages.add(first);
                }
            }
            return pages;
        }

        List<Element> elements(String name) {
            List<Element> elements = new ArrayList<Element>();
            NodeList nodes = content.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                elements.add((Element) nodes.item(i));
            }
            return elements;
        }

        /** The issue's size: all its files. */
        int bytes() {
            return (int) size(dir);
        }

        private static long size(File file) {
            if (file.isFile()) {
                return file.length();
            }
            long size = 0;
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    size += size(child);
                }
            }
            return size;
        }
    }

    /** One full-RSS feed: its items and whether it is free or paid-only. */
    static final class Feed {
        final String name;
        final Properties properties;
        final List<Element> items;

        Feed(String name, File dir) throws IOException {
            this.name = name;
            this.properties = properties(new File(dir, "feed.properties"));
            this.items = children(parse(new File(dir, "feed.xml")).getDocumentElement(), "item");
            // newest first
            this.items.sort(Comparator.comparing((Element item) -> text(item, "published")).reversed());
        }

        boolean isFree() {
            return "free".equals(properties.getProperty("access", "paid"));
        }

        String title() {
            return properties.getProperty("title", name);
        }

        Element item(String guid) {
            for (Element item : items) {
                if (guid.equals(text(item, "guid"))) {
                    return item;
                }
            }
            return null;
        }
    }
}
