/*
 * Drives the movie screens against the local StandIn server through AppHarness, checking both the
 * request each step sends and what the one shared ListCanvas then shows. Every test starts at
 * movieFinder, which boots, goes home and sets the place to zip 62701. The third test passes the
 * page StandIn.page builds straight to SpQueryHelper.runQuery.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoviesTest {

	/** Home item Movies with the place 62701: the Movie Finder menu. */
	static ListCanvas movieFinder() throws Exception {
		AppHarness.boot();
		AppHarness.home();
		ListCanvas list = AppHarness.select("Movies");
		// Either branch ends on the Movie Finder menu: when Movies opens it at once only the zip
		// is chosen, otherwise the ZIP Code row is picked first and the zip is typed.
		if (list.title.equals("Movie Finder")) {
			AppHarness.chooseZip("62701");
		} else {
			AppHarness.select("ZIP Code");
			AppHarness.type("62701");
		}
		assertEquals("Movie Finder", list.title);
		return list;
	}

	@Test
	public void whatIsPlayingAMoviesScreenItsTheatersAndATheatersMovies() throws Exception {
		ListCanvas list = movieFinder();
		AppHarness.select("What is Playing");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_WhatPlaying&city=&state=&zip=62701"));
		assertEquals("What is Playing", list.title);
		// StandIn.moviePage numbers from 1 and shows up to ten rows, start to start + 9. With
		// start 1, end = min(12, 1 + 9) = 10, hence "Movies 1-10 of 12". Because 10 < 12 it also
		// sends pi 11, expected here as the trailing Next after the ten movies.
		assertEquals("[Movies 1-10 of 12]", list.lineTexts.toString());
		assertEquals(11, list.itemTexts.size());
		assertEquals("Next", list.itemTexts.lastElement());

		AppHarness.select("The Last Harvest");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_MovieDetailPage&key=2001"));
		assertEquals("The Last Harvest", list.title);
		assertEquals("[PG-13, 1 hr 52 min, Drama, Cast: , Ellen Park, Tom Rivera, Synopsis]",
				list.lineTexts.subList(0, 6).toString());
		assertTrue(list.lineTexts.elementAt(6).toString().startsWith("A farm family"));

		// Theater times are a menu command, so commandAction is called on the list directly, and
		// AppHarness.settle follows before the request is read.
		list.commandAction(AppCommands.theaterShowtimeCommand, list);
		AppHarness.settle();
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_MovieTheaters&key=2001"));
		assertEquals("Theaters for The Last Harvest", list.title);
		assertEquals("[Legacy Theater 12, 12:15pm 3:30pm 6:45pm, Parkway Pointe Cinema 8, 1:00pm 4:15pm 7:30pm, "
				+ "White Oaks Cinema, 4:00pm 7:15pm]", list.itemTexts.toString());
		AppHarness.select("White Oaks");
		assertEquals("Listing Details", list.title);
		assertEquals("White Oaks Cinema", list.lineTexts.elementAt(0));

		AppHarness.back();
		AppHarness.back();
		assertEquals("The Last Harvest", list.title);
		AppHarness.back();
		assertEquals("What is Playing", list.title);
		AppHarness.back();
		assertEquals("Movie Finder", list.title);

		AppHarness.select("Theaters");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_Theaters&city=&state=&zip=62701"));
		AppHarness.select("Legacy Theater 12");
		assertEquals("Listing Details", list.title);
		list.commandAction(AppCommands.findMovieCommand, list);
		AppHarness.settle();
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_TheatersDetailsMovies&key=3002"));
		assertEquals("Movies at Legacy Theater 12", list.title);
		assertEquals("Deep Blue Circuit", list.itemTexts.elementAt(0));
		assertEquals("3:15pm 6:30pm 9:45pm", list.itemTexts.elementAt(1));
		AppHarness.select("Next");
		// Movie pages ask with a 1-based PI, so StandIn shows rows 11 to min(n, 20). Only two
		// movies here, each giving a name item and a times item, means this theater has twelve.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_TheatersDetailsMovies&key=3002&PI=11"));
		assertEquals("[The Quiet Orchard, 12:00pm 2:30pm, Wedding Club, 1:30pm 4:30pm 7:30pm]", list.itemTexts.toString());
	}

	@Test
	public void backFromAGenresMovieReturnsToTheGenre() throws Exception {
		ListCanvas list = movieFinder();
		AppHarness.select("Movie Genres");
		assertEquals("Genres", list.title);
		assertEquals(8, list.itemTexts.size());
		AppHarness.select("Drama");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_MovieGenresDetails&key=drama"));
		assertEquals("Movies - Drama", list.title);
		// this list's Select soft key opens its menu; the fire key picks the row
		list.selected = 2;
		list.keyPressed(-5);
		AppHarness.settle();
		assertEquals("The Quiet Orchard", list.title);
		AppHarness.back();
		assertEquals("Movies - Drama", list.title);
		assertEquals("[Prairie Wind, The Last Harvest, The Quiet Orchard]", list.itemTexts.toString());
	}

	@Test
	public void aSavedTheatersForAMoviePageIsReadAgain() throws Exception {
		movieFinder();
		DetailCache cache = new DetailCache();
		// The three records are expected in name order, the order StandIn.moviePage sorts its rows
		// into before writing them.
		SpQueryHelper.runQuery(StandIn.page("find_MovieTheaters", StandIn.params("key=2001")), cache, (byte) 19);
		assertEquals(3, cache.size());
		assertEquals("Legacy Theater 12", ((BusinessRecord) cache.get(0)).name);
	}
}
