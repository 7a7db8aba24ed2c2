/*
 * The base class for page tests: the Robolectric runner, a new Host before each test, and an
 * optional content server. startServer and stopServer manage the server, and the @After hook stops
 * one that is still running. The helpers find views by id or by list row and read their texts. The
 * action helpers call runUntilIdle after each click so the resulting work is done before a test
 * checks anything.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import contentserver.ContentServer;

/**
 * What the page tests share: a new host each, the content server when a page needs it, and
 * reading and touching the page's views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    Host host;
    private ContentServer server;

    @Before
    public void newHost() {
        host = new Host();
    }

    @After
    public void stopServerLeftRunning() {
        if (server != null)
            server.stop();
    }

    void startServer() throws IOException {
        startServer(new File("stubs/content"));
    }

    void startServer(File content) throws IOException {
        server = new ContentServer(content, ContentServer.DEFAULT_PORT);
        server.start();
    }

    void stopServer() {
        server.stop();
        // Set to null so the @After hook does not stop it a second time.
        server = null;
    }

    /**
     * The same instance the pages bind to, because Host keeps one service per class.
     */
    AudioService player() {
        return host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    static View row(Activity page, int index) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // The row has to be laid out. Otherwise there is no view holder and this line throws.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    void tapRow(Activity page, int index) {
        row(page, index).performClick();
        host.runUntilIdle();
    }

    void click(Activity page, int id) {
        page.findViewById(id).performClick();
        host.runUntilIdle();
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static String rowText(Activity page, int index) {
        // Joins the row's visible texts in the order they are drawn. For example, a title and a
        // description give "Chime|A short high chime.".
        return String.join("|", Host.texts(row(page, index)));
    }
}
