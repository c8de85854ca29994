package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio154691Test {
    @Test
    public void theTappedTrackStaysSelectedUntilItsInfoShows() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 256);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[256]);
            }
        });
        server.start();
        try {
            Playlist playlist = new Playlist("served", "Served");
            String path = "http://127.0.0.1:" + server.getAddress().getPort() + "/plain.mp3";
            playlist.items.add(new AudioItem("Plain bird", "Plain description", path, "call"));
            new Playlist.Loader(playlist).save(RuntimeEnvironment.getApplication(), "154691.playlist");
            Host host = new Host();
            AudioScreen screen = Robolectric.buildActivity(Audio154691.class).setup().get();
            ListView list = screen.findViewById(R.id.list);
            host.runUntil(() -> list.getCount() == 1);

            shadowOf(list).performItemClick(0);
            assertEquals(0, list.getCheckedItemPosition());
            host.runUntil(() -> ScreensTest.info(screen) != null);

            assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        } finally {
            server.stop(0);
        }
    }
}
