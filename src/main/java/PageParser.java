import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
*	The page parser reads pages from a TagReader, matches the tag names
*	by their checksum keys and stores the resulting detail objects in a
*	DetailCache.
**/

public final class PageParser {

        /** The tag names that are skipped on search pages */
        public static String ignoredTagNames = ".image_map.vector_map.direction.driving_url.from.to.distance.time.jump.yp_url";
       
        /**
         * Each key is compared with SpQueryHelper.checksum of a tag name. directionKey and
         * longitudeKey share the value 329, so a checksum match alone cannot tell them apart. The
         * list page separates them by the first letter of the tag name.
         */
        public static int
                // tag that is skipped inside a listing
            skipTagKey	= 114,
            
                // weather day items, with the name and listing id tags
                dayNameKey	= 414,
                nameKey 		= 417,
                forecastKey	= 1012,
                gridIconKey	= 528,
                sunriseKey	= 777,
                sunsetKey	= 674,
                highKey		= 416,
                listingIdKey= 313,
                lowKey = 338,
                moonriseKey	= 876,
                moonsetKey= 773,
                moonPhaseKey	= 970,
                dateKey	= 549,
                dayIconKey		= 566,
                placeKey	= 488,
                uvIndexKey	= 771,
                
                // weather page header items
                titleKey	= 546,
                subtitleKey	= 741,
                footerKey	= 881,

                // listing and movie list items
                directionKey= 329,
                cityKey		= 441,
                streetKey=663,
                stateKey		= 545,
                zipKey		= 339,
                phoneKey		= 538,
	            distanceKey		= 436,
                longitudeKey	= 329,
                latitudeKey		= 321,
                ignoredKeyA		= 753,
        	ignoredKeyB		= 749,
                runningTimeKey	= 772,
                showTimesKey	= 431,
                endKey		= 645,
                profileKey		= 437,
				reviewKey		= 232,
				messageKey   = 929,
				residentialIdKey		 = 319,
                categoryKey    = 862,
				ppcKey		 = 323,
				
				// review items
				bodyKey		= 442,
				footnoteKey	= 316,
				linkKey		= 901,
				noticeKey		= 766,
				mapKey		= 752;


    /**
    *	Parses a search results page. Items can be one of: a listing, a what's
    *   playing listing, a driving direction turn, a matching city, a matching
    *   street, a matching category, a business profile or a review. Depending
    *   on the type, the detail object contains the information translated from
    *   the Tag Reader. Resources are explicitly cleared before the XML is loaded.
    *   @param pReader the Tag Reader containing the XML document.
    *   @param pDetails a cache where detail objects are stored.
    *   @param pPageType the search page type.
    *   @param pQueryLine an optional query line, kept for city and street matches.
    *   @returns true if the page was parsed or false on an error or when the
    *   screen stopped running.
    **/
    
    public static boolean parseSearchPage(TagReader pReader,
                                          DetailCache    pDetails,
                                          int            pPageType,
                                          String         pQueryLine)
            throws IOException {

        // the page and item tags for the page type
    
        String  lPageTag		= null,
                lItemTag    	= null,
                lName,
                lValue;
        int     lKey;
        ReviewListing    	lReview = null;

        // clear resources and carry the query line back to the detail cache

        pDetails.clear();

	// The query line is kept only for city matches (7) and street matches (8). Any other page
	// type, or an empty line, leaves line4 as clear() set it, unless a message tag sets it later.
	if (pQueryLine != null && pQueryLine.length() > 0 && (pPageType == 7 || pPageType == 8)) {
		pDetails.line4 = pQueryLine;
	}


        // set the appropriate page and item tags for the page type

        switch (pPageType) {
        
            case 1:
            case 2:
            case 4:
            // Page types 1, 2, 4 and 5 share the same listing layout. They differ only in what the
            // caller does with the stored Business objects.
            case 5:             lPageTag = "listingPage";
                                lItemTag = "listing";
                                break;
            case 3:             lPageTag = "wpListingPage";
                                lItemTag = "wpListing";
                                break;
            case 6:             lPageTag = "DriveDirPage";
                                lItemTag = "Turn";
                                break;
            case 7:             lPageTag = "matchingCity";
                                lItemTag = "match";
                                break;
            // Types 8, 9 and 11 set no item tag because they take the flat path below, where every
            // child of the page tag is a field.
            case 8:             lPageTag = "matchingStreet";
                                break;
            case 9:             lPageTag = "matchingCat";
                                break;
            case 10:            lPageTag = "bizProfile";
                                lItemTag = "record";
                                break;
            case 11:            lPageTag = "Review";
                                break;
            // An unknown type leaves both tags null. require then skips the name check and accepts
            // any page element, and because no name equals a null item tag, every child is read
            // and discarded.
            default:
                                break;
        }


        // parse the XML source and populate the detail cache depending on page type
	
        try {
            // All other types nest fields inside item tags. Street matches, category matches and
            // reviews list their fields directly under the page tag and are handled after this
            // block.
            if (pPageType != 8 && pPageType != 9 && pPageType != 11) {
		pReader.nextTag();
                pReader.require(XmlPullParser.START_TAG, "", "brewPage");
                pReader.next();
                pReader.require(XmlPullParser.START_TAG, "", lPageTag);
                while (pReader.nextTag() != XmlPullParser.END_TAG) {
                    lName = pReader.getName();

                    // Ignored names are looked up with a dot on each side, so only whole names
                    // match. "to" finds ".to.", but "top" does not, because ".top." is not in the
                    // list.
                    if (lName.equals("message")) {
                        pDetails.line4 = pReader.readValue();
                    } else if (lName.equals("pi")) {
                        pDetails.title = pReader.readValue();
                    } else if (ignoredTagNames.indexOf(new StringBuffer().append(".").append(lName).append(".").toString()) >= 0) {
                        pReader.readValue();
                    } else if (!lName.equals(lItemTag)) {
                        pReader.readValue();
                    } else {
                        // A new Business is built for every item tag. isBlid becomes true only
                        // when a listing id tag is read. A residential id fills the same listingId
                        // field but leaves isBlid false.
                        Business biz = new Business();
                        biz.isBlid = false;
                        while (pReader.nextTag() != XmlPullParser.END_TAG) {
                            // When the screen stops, the method returns at once. Whatever was
                            // already added to the cache stays there.
                            if (!SpQueryHelper.screen.active){return false;}
                            lName = pReader.getName();
                            lValue = pReader.readValue();
                            if (lName == null || (lName = lName.trim()).length() == 0) continue;
                            if (lValue == null || (lValue = lValue.trim()).length() == 0) continue;

                            lValue = SpQueryHelper.unescapeAmp(lValue);
                            lKey = SpQueryHelper.checksum(lName);
                            // The value is checked again because unescaping happens after the trim
                            // check.
                            if (lValue == null || lValue.length() == 0) continue;

                            // business profile records are stored as plain text lines
                            if (pPageType == 10) {
                                // On a business profile, every non-empty field becomes one text
                                // line in document order, and key matching is skipped.
                                pDetails.add(lValue);
                            } else if (lKey == nameKey) {
                                biz.name = lValue;
                            } else if (lKey == phoneKey) {
                                biz.phone = lValue;
                            } else if (lKey == listingIdKey) {
                                biz.listingId = lValue;
                                biz.isBlid = true;
                            } else if (lKey == residentialIdKey) {
                                biz.listingId = lValue;
                            } else if (lKey == streetKey) {
                                biz.address = lValue;
                            } else if (lKey == cityKey) {
                                biz.city = lValue;
                            } else if (lKey == stateKey) {
                                biz.state = lValue;
                            } else if (lKey == zipKey) {
                                biz.zip = lValue;
                            } else if (lKey == longitudeKey) {
                                biz.longitude = lValue;
                            } else if (lKey == reviewKey) {
                                biz.review = lValue;
                            } else if (lKey == messageKey) {
                                // A message inside an item goes straight into the cache, ahead of
                                // the item it belongs to.
                                pDetails.add(lValue);
                            } else if (lKey == skipTagKey) {
                            } else if (lKey == distanceKey) {
                                biz.distance = lValue;
                            } else if (lKey == latitudeKey) {
                                biz.latitude = lValue;
                            } else if (lKey == profileKey) {
                                biz.profile = lValue;
                            } else if (lKey == ppcKey) {
                                biz.ppcUrl = lValue;
                            }
                        }

                        // city matches are stored as a "line, stop" text; turns and profiles add nothing here
                        if (pPageType == 7) {
                            // For a city match, only the city and state of the item are kept, as
                            // one "city, state" line.
                            pDetails.add(biz.city + ", " + biz.state);
                        } else if (pPageType != 6 && pPageType != 10) {
                            pDetails.add(biz);
                        }
                    }
                }
                
                pReader.next();
                pReader.require(XmlPullParser.END_TAG, "", "brewPage");
                pReader.next();
                pReader.require(XmlPullParser.END_DOCUMENT, null, null);
				
                System.gc();
                return true;
	    }

            // lReview stays null on street and category pages, so review tags found there are
            // skipped.
            if (pPageType == 11) {
                lReview = new ReviewListing();
            }
            pReader.nextTag();
            pReader.require(XmlPullParser.START_TAG, "", "brewPage");
            pReader.next();
            pReader.require(XmlPullParser.START_TAG, "", lPageTag);
            while (pReader.nextTag() != XmlPullParser.END_TAG) {
                if (!SpQueryHelper.screen.active){return false;}
                lName = pReader.getName();
                lValue = pReader.readValue();
                lKey = SpQueryHelper.checksum(lName);
                lValue = SpQueryHelper.unescapeAmp(lValue);

                if (lName == null || lName.trim().length() == 0) continue;
                if (lValue == null || (lValue = lValue.trim()).length() == 0) continue;

                // Street and category values are stored on every flat page type, including a
                // review page.
                if (lKey == streetKey) {
                    pDetails.add(lValue);
                } else if (lKey == categoryKey) {
                    pDetails.add(lValue);
                } else if (lReview == null) {
                    // only a review page keeps the review tags
                } else if (lKey == nameKey) {
                    lReview.id = lValue;
                } else if (lKey == bodyKey) {
                    lReview.body = lValue;
                } else if (lKey == footnoteKey) {
                    lReview.footnote = lValue;
                } else if (lKey == linkKey) {
                    lReview.link = lValue;
                } else if (lKey == noticeKey) {
                    lReview.notice = lValue;
                } else if (lKey == mapKey) {
                    lReview.map = lValue;
                }
            }

            // consume the remaining parts of the document

            pReader.next();
            pReader.require(XmlPullParser.END_TAG, "", "brewPage");
            pReader.next();
            pReader.require(XmlPullParser.END_DOCUMENT, null, null);

            // The six review fields are always added in this fixed order. Readers of the cache
            // depend on the position of each field. A field whose tag was absent is passed as
            // null.
            if (pPageType == 11) {
                pDetails.add(lReview.id);
                pDetails.add(lReview.body);
                pDetails.add(lReview.footnote);
                pDetails.add(lReview.link);
                pDetails.add(lReview.notice);
                pDetails.add(lReview.map);
            }
            return true;
        }catch (XmlPullParserException pe) {

            // error - log the exception then return 

	     String eText = pe.getMessage();
	     SpQueryHelper.log(" Errorium: " + eText);

        }catch (Exception e) {
	     // IOException is caught here as well, so this method returns false instead of throwing
	     // it.
	     SpQueryHelper.log(" Error: " + e.getMessage());
	}

        // could not parse this page - return false

        return false;
        
    } // end method


    /**
    *	Parses a weather page. The detail object contains the information
    *   translated from the	Tag Reader. Resources are explicitly cleared before the
    *   XML is loaded. The elements of each day are placed in a detail item that
    *   is added to the cache once its moon phase has been read.
    *   @param pReader the Tag Reader containing the XML document.
    *   @param pDetails a cache where detail objects are stored.
    *   @returns true when the document end is reached, false on an error or
    *   when the screen stopped running.
    **/
    
    public static boolean parseWeatherPage(TagReader pReader,
                                              DetailCache    pDetails)
            throws IOException {

        // clear resources and create the detail item

        pDetails.clear();
        // Only one day item is in progress at a time. Fields read after the last moon phase are
        // never added.
        DetailItem lItem = new DetailItem();
        String     lName,
                   lValue;
        int        lKey;

        // The try sits inside this loop so that an XmlPullParserException is logged and reading
        // continues with the next event. Any other exception ends the parse with false.
        while (true) {
        try {
            // loop through every tag until the last node

            while (SpQueryHelper.screen.active) {

                int lType = pReader.next();
                int lCurrent = pReader.getEventType();
            	// Reaching the document end is the only way this method returns true.
            	if (lType == XmlPullParser.END_DOCUMENT) return true;
                // Only END_TAG events are acted on, so each field is taken when its element
                // closes.
                if (lCurrent != XmlPullParser.END_TAG) continue;

                lName = pReader.getName();
                lValue = pReader.readValue();
                lKey = SpQueryHelper.checksum(lName);
                lValue = SpQueryHelper.unescapeAmp(lValue);

                if (lName == null || (lName = lName.trim()).length() == 0) continue;
                if (lValue == null || (lValue = lValue.trim()).length() == 0) continue;

                // set the member variables for the detail item

                if(lKey == titleKey)    {pDetails.line3 = lValue;}
                else if(lKey == subtitleKey) {pDetails.line4 = lValue;}
                else if(lKey == footerKey) {
        			// Only the first "(BRK)" is replaced, by a single space. The marker is five
        			// characters long. "Sunny(BRK)Mild" becomes "Sunny Mild", and any later marker
        			// stays in the text.
        			if (lValue != null) {int i = lValue.indexOf("(BRK)"); 
					if (i != -1) { lValue = lValue.substring(0, i) + ' ' + lValue.substring(i+5);
						pDetails.line6 = lValue;							    
					    } else pDetails.line6 = lValue;
				    }

		}

                else if(lKey == nameKey)          {lItem.day = lValue;}
                else if(lKey == dayIconKey)         {lItem.dayIcon = lValue;}
                else if(lKey == dateKey)      {lItem.date = lValue;}
                else if(lKey == dayNameKey)     {lItem.dayName = lValue;}
                else if(lKey == placeKey)     {lItem.place = lValue;}
                else if(lKey == highKey)        {lItem.high = lValue;}
                else if(lKey == lowKey)    {lItem.low = lValue;}
                else if(lKey == uvIndexKey)     {lItem.setUvIndex(lValue);}
                else if(lKey == forecastKey) {lItem.forecast = lValue;}
                else if(lKey == gridIconKey)       {lItem.gridIcon = lValue;}
                else if(lKey == sunriseKey)     {lItem.sunrise = lValue;}
                else if(lKey == sunsetKey)       {lItem.sunset = lValue;}
                else if(lKey == moonriseKey)    {lItem.moonrise = lValue;}
                else if(lKey == moonsetKey)   {lItem.moonset = lValue;}
                else if(lKey == moonPhaseKey) {
                    // once the moon phase has been set, add the day
                    // item to the cache and create a new detail item

                    lItem.moonPhase = lValue;
                    // The moon phase is treated as the last field of a day. The item is stored at
                    // that point, and a fresh one collects the next day.
                    pDetails.add(lItem);
                    System.gc();
                    lItem = new DetailItem();
                } // end if
            } // end while

            // The screen stopped before the document end was reached.
            return false;
        }catch (XmlPullParserException pe) {

            // error - log the exception and keep reading

            String eText = pe.getMessage();
            SpQueryHelper.log(" Error: " + eText);

        }catch (Exception e) { return false;}
        }
    
    } // end method



    /**
    *	Parses a list page. Items can be a new movie arrival, a what's playing
    *   entry, a theater, a movie genre, a genre detail, a theater's movie, a
    *   movie theater or a listing. The detail object contains the information
    *   translated from the Tag Reader. Resources are explicitly cleared before
    *   the XML is loaded.
    *   @param pReader the Tag Reader containing the XML document.
    *   @param pDetails a cache where detail objects are stored.
    *   @param pPageType the list page type.
    *   @param pNavigationText an optional navigation line, not used for movie genres.
    *   @param pListHeaderText the list header.
    *   @returns true if the page was parsed or false on an error or when the
    *   screen stopped running.
    **/
    
    public static boolean parseListPage(TagReader pReader,
                                        DetailCache    pDetails,
                                        int            pPageType,
                                        String         pNavigationText,
                                        String         pListHeaderText)
            throws IOException {

        // the detail object for each of the list item types

        Listing           lListing = null;
        Business          lItem = null;
        BusinessRecord    lRecord = null;

        String  lPageTag			= null,
                lItemTag			= null,
                    lName,
                    lValue;
        int     lKey;
	
        // clear resources and set the page and item tags for the page type

        pDetails.clear();
        switch (pPageType) {
            case 1:               lPageTag    = "newArrivalList";
                                  lItemTag    = "newArrival";
                                  break;
            case 2:               lPageTag    = "whatPlayingList";
                                  lItemTag    = "whatPlaying";
                                  break;
            case 3:               lPageTag    = "matchingTheater";
                                  lItemTag    = "theater";
                                  break;
            case 4:               lPageTag    = "movieGenreList";
                                  lItemTag    = "movieGenre";
                                  break;
            case 5:               lPageTag    = "genreDetailList";
                                  lItemTag    = "genreDetail";
                                  break;
            case 6:               lPageTag    = "theaterMovies";
                                  lItemTag    = "movie";
                                  break;
            case 7:               lPageTag    = "movieTheaterList";
                                  lItemTag    = "theater";
                                  break;
            case 101:             lPageTag    = "listingPage";
                                  lItemTag    = "listing";
                                  break;
            default:
                                  break;
            }


        // loop through the tags in the page

        try {
            pReader.nextTag();
        	pReader.require(XmlPullParser.START_TAG, "", "brewPage");
        	pReader.next();
        	pReader.require(XmlPullParser.START_TAG, "", lPageTag);

            // Each start tag under the page tag is one group, and it must be an item tag of the
            // page type.
            while (pReader.nextTag() == XmlPullParser.START_TAG) {

                // set the navigation text for all but movie genres
                if (pPageType != 4 && pNavigationText != null){ 
		    // Navigation text and title are set inside the loop. A page with no groups therefore
		    // never sets them.
		    pDetails.line4 = pNavigationText;
		}

                pDetails.title = pListHeaderText;
                // A group whose tag differs from the expected item tag throws here and ends the
                // parse.
                pReader.require(XmlPullParser.START_TAG, "", lItemTag);
                

                // loop through every list element in the document

                while (pReader.nextTag() == XmlPullParser.START_TAG) {

                     // create the detail item
                    if (pPageType == 6) {
                        // A new detail object is made for every entry in the group. A later entry
                        // replaces the earlier one before the group is stored.
                        lListing = new Listing();
                    } else if (pPageType == 7) {
                        lRecord = new BusinessRecord();
                    } else {
                        lItem = new Business();
                    }

                    // read fields until the tag that ends the item
                    do{
			if(!SpQueryHelper.screen.active) return false;

                        lName = pReader.getName();
                        lValue = pReader.readValue();
			lKey = SpQueryHelper.checksum(lName);
			lValue = SpQueryHelper.unescapeAmp(lValue);

			// Unlike the search page, values are not trimmed here. An empty value just moves one
			// event forward.
			if (lValue == null || lValue.length() <= 0) {
			    pReader.next();
			    continue;
			}

			// movie genre list

			if (pPageType == 4)	{
			    if (lKey == directionKey) {lItem.key = lValue;}
			    else if (lKey == nameKey)     {lItem.name = lValue; break;}
			} else if (pPageType == 3 ||
				    pPageType == 101 ||
				    pPageType == 102) {	    
			    if (lKey == nameKey)          {lItem.name = lValue;}
			    else if (lKey == directionKey)   {
				// Tags with checksum 329 are split by their first letter. A name starting with 'k'
				// is the key, and any other name is the longitude.
				if (lName.charAt(0) == 'k') lItem.key = lValue;
				else lItem.longitude = lValue;
			    }
			    else if (lKey == phoneKey)      {lItem.phone = lValue; if (pPageType == 101) break;}
			    else if (lKey == listingIdKey) {lItem.listingId = lValue;}
			    else if (lKey == streetKey) {lItem.address = lValue;}
			    else if (lKey == cityKey)       {lItem.city = lValue;}
			    else if (lKey == stateKey)       {lItem.state = lValue;}
			    else if (lKey == zipKey)       {lItem.zip = lValue;}
			    else if (lKey == latitudeKey)       {lItem.latitude = lValue;}
			    else if (lKey == distanceKey)       {lItem.distance = lValue; 
				// Each page type ends its entry on a fixed tag: the name for types 1, 2, 4 and 5,
				// the phone for 101, the distance for 3, the latitude for 7, and ignoredKeyB or
				// endKey for 6. Without that tag, the do loop keeps reading.
				if (pPageType == 3) break;
			    }

			} else if (pPageType == 7) {
			    if (lKey == nameKey)          {lRecord.name = lValue;}
			    else if (lKey == directionKey) {
				if (lName.charAt(0) == 'k') lRecord.key = lValue;
				else lRecord.longitude = lValue;
			    }
			    else if (lKey == streetKey) {lRecord.address = lValue;}
			    else if (lKey == cityKey)       {lRecord.city = lValue;}
			    else if (lKey == stateKey)       {lRecord.state = lValue;}
			    else if (lKey == zipKey)       {lRecord.zip = lValue;}
			    else if (lKey == ignoredKeyA)    {}
			    else if (lKey == ignoredKeyB)    {}
			    else if (lKey == showTimesKey)    {lRecord.detail = lValue;}
			    else if (lKey == endKey)    {}
			    else if (lKey == phoneKey)    {lRecord.phone = lValue;}
			    else if (lKey == latitudeKey)    {lRecord.latitude = lValue; break;}
			}

			// new arrivals, what's playing and genre details

			else if (pPageType == 2 ||
					pPageType == 1 ||
					pPageType == 5){
			    if (lKey == directionKey) {lItem.key = lValue;}
			    else if (lKey == nameKey)     {lItem.name = lValue;break;}
			    
			}
			
			// movies of a theater

			else if (pPageType == 6) {
			    if (lKey == directionKey) {lListing.sourceKey = lValue;}
			    else if (lKey == nameKey)     {lListing.title = lValue;}
			    
			    else if (lKey == ignoredKeyA)    {}
			    else if (lKey == ignoredKeyB)    {break;}
			    else if (lKey == showTimesKey)    {lListing.showTimes = lValue;}
			    else if (lKey == runningTimeKey)    {lListing.runningTime = lValue;}
			    else if (lKey == endKey)    { break;}
			}
			  
			// Advances past the current field before the next field name is read.
			pReader.next();

                    } while(true);
                }
            	pReader.require(XmlPullParser.END_TAG, "", lItemTag);

                // add the last parsed entry of the group

                    switch (pPageType){
                    // If a group holds three entries, only the third is stored, because each new
                    // entry replaced the object in the same variable.
                    case 1:
                    case 2:
                    case 5:
                        pDetails.add(lItem);
                        break;
                    case 3:
                    case 101:
                        pDetails.add(lItem);
                        break;
                    case 4:
                        pDetails.add(lItem);
                        break;
                    case 6:
                        pDetails.add(lListing);
                        break;
                    case 7:
                        pDetails.add(lRecord);
                        break;
                    default:
                        // An unknown page type stores nothing and skips the collection request.
                        continue;
                    }

                System.gc();
           }
        	// After the last group, the page tag, the brewPage tag and the document end must
        	// follow in that order, or require throws.
        	pReader.require(XmlPullParser.END_TAG, "", lPageTag);
        	
        	pReader.next();
        	pReader.require(XmlPullParser.END_TAG, "", "brewPage");
        	pReader.next();
            pReader.require(XmlPullParser.END_DOCUMENT, null, null);
            return true;
        }
        catch (XmlPullParserException pe) {

            // error - log the exception then return 

	     String eText = pe.getMessage();
	     // Only parser errors are caught here. An IOException or a runtime exception reaches the
	     // caller.
	     SpQueryHelper.log(" Error: " + eText);
            }

        return false;
    } // end method
}
