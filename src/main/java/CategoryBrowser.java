import java.util.Vector;

public final class CategoryBrowser implements SpEventHandler, AppCommands {

  public boolean loaded;
  public Vector pageStack;
  public StringBuffer urlBuffer;

  public boolean showingConfirm;
  public int savedOffset;
  public boolean takeToGo;
  public String searchTerm;

  public SuperPages app;
  public DetailCache resultList;
  public boolean hasMore;

  public int scrollPosition;
  public int fetchPhase;

  public boolean newCategory;
  public int listingOffset;
  public int cacheCount;
  public boolean searching;
  public int pageIndex;

  public LocationSearch navigator;
  public AddressParser queryModel;
  public String currentUrl;

  public ListingController detailLoader;
  public ListCanvas displayForm;
  public MultiTapInputCanvas categoryScreen;
  public boolean myDirectory;

  public String baseQuery = "STYPE=D&RR=10&R=D";

  public byte keyAll = 0;
  public byte keyCategory = 1;
  public byte keyCategoryNew = 2;
  public byte keyListing = 4;
  public byte keyListingNew = 5;

  public CategoryBrowser() {
    this.app = SuperPages.instance;
    this.urlBuffer = this.app.urlBuffer;
    this.displayForm = this.app.mainScreen;
    this.resultList = this.app.recordStore;
    this.categoryScreen = this.app.formScreen;
    this.detailLoader = this.app.listingController;
    this.navigator = this.app.locationSearch;
    this.queryModel = this.navigator.locationForm;

    this.pageStack = new Vector();
    this.listingOffset = this.cacheCount = this.scrollPosition = this.pageIndex =
        this.savedOffset = this.fetchPhase = 0;
    this.loaded = false;
  }

  public final void task(int p1) {}

  public final void results(int resultCode) {
    int i;
    String entry;

    app.searching = false;
    if (app.useJumpTo()) {
      app.idleCount = 1;
    }
    if (fetchPhase > 0) {
      fetchPhase = 0;
      scrollPosition = 0;
    }
    if (app.promoCount > 0) {
      app.promoTotal = 1;
      app.promoCount = 0;
    }

    if (resultCode == 937 || resultCode == 936) {
      app.waiting = false;
      app.show(displayForm);
    } else if (resultCode == -44) {
      app.waiting = false;
    } else {
      if (takeToGo) {
        SpQueryHelper.saveResults(resultList, "togocache");
        app.waiting = false;
        showPage(1);
        return;
      }

      if (searching && !myDirectory) {
        displayForm.open(this, 911);
        displayForm.listStyle = '*';
        displayForm.title = "Select Category";
        displayForm.setScreenState(0);
        if (resultList.line6 != null) {
          displayForm.addLine(resultList.line6);
        }

        int entryCount = resultList.size();
        for (i = 0; i < entryCount; i++) {
          if ((entry = (String) resultList.get(i)) != null) {
            displayForm.addItem(entry);
          }
        }

        app.waiting = false;
        app.show(displayForm);
        return;
      }

      hasMore = false;
      if (resultList.title != null) {
        pageIndex = Integer.parseInt(resultList.title);
        hasMore = true;
      } else if (!myDirectory) {
        hasMore = SpQueryHelper.hasMorePages(resultList.line4);
      }

      loaded = true;
      if (myDirectory && !app.getHomePageContext()) {
        SearchHistory.setEntry(app.userName, (byte) 3);
        SearchHistory.setEntry(app.password, (byte) 4);
        SearchHistory.setEntry(app.getPhone(), (byte) 2);
        app.setNormal();
      }

      SpQueryHelper.showListScreen(
          this,
          searching,
          hasMore,
          resultList,
          displayForm,
          (newCategory ? (byte) 1 : (byte) 0),
          searchTerm,
          (myDirectory ? "mydir" : null));

      SpQueryHelper.clearPageState();
      app.waiting = false;
      displayForm.setSelectedIndex(0);
    }
  }

  public final void back(int code) {
    if (app.waiting) {
      return;
    }

    SpQueryHelper.remainingCount(currentUrl, "&PI=", 10);
    Runtime.getRuntime().gc();
    app.waiting = false;

    if (code != -3 && code != -4) {
      int nextIndex;
      String token;

      if (code == 9) {
        if (loaded) {
          SpQueryHelper.restorePageState(resultList);
          SpQueryHelper.showListScreen(
              this,
              searching,
              hasMore,
              resultList,
              displayForm,
              newCategory ? (byte) 1 : (byte) 0,
              searchTerm,
              null);
          SpQueryHelper.clearPageState();
        } else {
          setStatus(0);
          showConfirmation();
        }
      } else {
        app.scorch_earth();

        if (code == 5) {
          showEntries(-1);
        } else if (code == 8 && takeToGo) {
          if (listingOffset > 10) {
            listingOffset -= resultList.size() + 10;
            if (listingOffset < 0) {
              listingOffset = 0;
            }

            resultList.title = Integer.toString(listingOffset);
            showPage(1);
          } else {
            listingOffset = 0;
            showConfirmation();
          }
        } else if (code == 8) {
          int queryType;
          if (myDirectory) {
            queryType = 26;
          } else {
            queryType = newCategory ? 0 : 1;
          }

          if ((nextIndex = pageStack.size() - 1) >= 0) {
            token = (String) pageStack.elementAt(nextIndex);
            pageIndex = Integer.parseInt(token);
            pageStack.removeElementAt(nextIndex);

            currentUrl = SpQueryHelper.removeParam(currentUrl, "&PI=");
            currentUrl = SpQueryHelper.removeParam(currentUrl, "&PB=");

            if (pageIndex > 0) {
              currentUrl = new StringBuffer()
                  .append(currentUrl)
                  .append("&PI=")
                  .append(String.valueOf(pageIndex))
                  .toString();
            }

            if (queryModel.streetName.length() == 0
                && queryModel.zipCode.length() == 0
                && app.menuPhase == 2
                && newCategory) {
              setStatus(1);
            }

            app.backCode = 9;
            app.searching = true;
            SpQueryHelper.startPagedQuery(
                this, 9, currentUrl, null, resultList, (byte) queryType);
          } else {
            setStatus(0);
            pageIndex = 0;
            if (!myDirectory) {
              showConfirmation();
            } else {
              app.goHome();
            }
          }
        } else if (code == 99) {
          if (takeToGo) {
            listingOffset = savedOffset;
            showPage(1);
          } else {
            scrollPosition -= 10;
            results(1);
          }

          displayForm.scrollTop = app.listScrollTop;
          displayForm.selected = app.listSelection;
        } else if (code == 7 && resultList.size() > 1) {
          if (takeToGo) {
            showPage(0);
          } else {
            if (queryModel.streetName.length() == 0
                && queryModel.zipCode.length() == 0
                && app.menuPhase == 2
                && newCategory) {
              setStatus(1);
            }
            results(1);
          }
        } else if (code == 7 && resultList.size() > 0) {
          if (!myDirectory) {
            showConfirmation();
          } else {
            app.goHome();
          }
        } else if (code == 7
            && (token = SpQueryHelper.remainingCount(currentUrl, "&PI=", 10)) != null
            && token.length() > 0) {
          if (queryModel.streetName.length() == 0
              && queryModel.zipCode.length() == 0
              && app.menuPhase == 2
              && newCategory
              && !showingConfirm) {
            setStatus(1);
          }

          currentUrl = SpQueryHelper.appendParam(currentUrl, "&PI=", token);
          app.searching = true;
          SpQueryHelper.startSearch(
              this, 9, currentUrl, null, resultList);
        } else if (code == 9 || code == 8080) {
          if (app.cachedList != null) {
            SpQueryHelper.restorePageState(resultList);
            results(1);
            return;
          }
          if (showingConfirm && code > 0) {
            showConfirmation();
          } else {
            app.goHome();
          }
        } else if (showingConfirm && code > 0) {
          showConfirmation();
        } else {
          app.goHome();
        }
      }
    } else {
      app.show(displayForm);
    }
  }

  public final void action(int actionType, int index, String text) {
    if (app.waiting) {
      return;
    }

    String spellCategory = "Spell a Category".toLowerCase();
    hasMore = false;
    fetchPhase = 0;

    if (text != null && text.trim().toLowerCase().equals(spellCategory)) {
      showCategoryPicker();
      return;
    }

    switch (actionType) {
      case 0:
        handleMenu(index);
        break;

      case 1:
        browseCategory(index, text);
        break;

      case 2:
        chooseCategory(index, text);
        break;

      case 3:
        if (newCategory) {
          findCategories(text);
        } else {
          applySearch(text);
        }
        break;

      case 4:
        showEntries(index);
        break;

      case 5:
        applySearch(text);
        break;

      case 8:
        if (index >= 0 && index < app.recordStore.size()) {
          app.lastQuery = ((Business) app.recordStore.get(index)).listingId;
          app.requestCode = index;
        }
        openListing(index);
        break;

      // Listing-row actions and result pagination.
      case 99:
        if (index >= 0 && index < app.recordStore.size()) {
          Business row = (Business) app.recordStore.get(index);
          app.directionsPage.start(this, row, 99);
        }
        break;

      case 9361:
        Business deleteTarget = (Business) app.recordStore.get(app.requestCode);
        boolean deleteFlag = deleteTarget.isBlid;

        hasMore = false;
        searching = false;
        myDirectory = true;
        fetchPhase = 1;

        urlBuffer.delete(0, urlBuffer.length());
        urlBuffer.append(
            deleteFlag
                ? "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_address_book&OP=remove&BLID="
                : "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_address_book&OP=remove&RID=");
        urlBuffer.append(text).append("&DEV=");
        urlBuffer.append(app.userName);
        urlBuffer.append("_").append(app.password);

        SpQueryHelper.startPagedQuery(
            this,
            9,
            urlBuffer.toString(),
            null,
            resultList,
            (byte) 26);
        break;

      case 937:
        if (index >= 0 && index < app.recordStore.size()) {
          boolean isBlid = ((Business) app.recordStore.get(index)).isBlid;
          SpQueryHelper.startAddressAction(
              this, app.lastQuery != null ? app.lastQuery : text, isBlid ? 1 : 2);
        }
        break;

      case 9797:
        if (index >= 10) {
          hasMore = true;
          sendRequest("");
        } else {
          pageStack.addElement(String.valueOf(pageIndex - 10));
          submitSearch(searchTerm);
        }
        break;

      case 936:
        if (index >= 0 && index < app.recordStore.size()) {
          boolean isBlid = ((Business) app.recordStore.get(index)).isBlid;
          hasMore = false;
          searching = false;
          myDirectory = true;
          fetchPhase = 1;

          urlBuffer.delete(0, urlBuffer.length());
          urlBuffer.append(
              isBlid
                  ? "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_address_book&OP=remove&BLID="
                  : "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_address_book&OP=remove&RID=");
          urlBuffer.append(text).append("&DEV=");
          urlBuffer.append(app.userName);
          urlBuffer.append("_").append(app.password);

          SpQueryHelper.startPagedQuery(
              this,
              9,
              urlBuffer.toString(),
              null,
              resultList,
              (byte) 26);
        }
        break;

      case 911:
        applySearch(text);
    }
  }

  public final void enterMode(boolean mode, int flag) {
    newCategory = mode;
    showingConfirm = false;
    myDirectory = false;
    pageIndex = 0;
    searchTerm = null;

    if (flag != 2) {
      takeToGo = flag > 0;
      navigator.locationForm = app.locationInput;
      if (flag != 0 || displayForm.numberedRows) {
        showConfirmation();
      } else {
        showCategories();
      }
    } else {
      takeToGo = false;
      myDirectory = true;
      requestAddressBook();
    }
  }

  private void openListing(int currentIndex) {
    int resultCount = resultList.size();

    if (currentIndex < 0) {
      return;
    }

    if (currentIndex > resultCount - 1) {
      hasMore = true;

      if (takeToGo) {
        showPage(1);
      } else {
        pageStack.addElement(String.valueOf(pageIndex - resultCount));
        sendRequest("");
      }
    } else if (takeToGo || myDirectory) {
      detailLoader.showListing(
          this, 7000, (Business) resultList.get(currentIndex), "junkmap", "junkdriving");
    } else {
      if (resultList.get(currentIndex) == null) {
        if (resultList.line6 != null) {
          return;
        }
        showConfirmation();
        return;
      }

      app.idleCount = 0;
      detailLoader.showListing(
          this,
          7000,
          (Business) resultList.get(currentIndex),
          resultList.line2,
          resultList.line5);
    }
  }

  private void handleMenu(int index) {
    switch (index) {
      case 0:
        if (takeToGo) {
          requestBrewAddressBook();
        } else {
          navigator.backCode = 9;
          navigator.setParentHandler(this);
          navigator.showLocationMenu();
        }
        break;

      case 1:
        if (takeToGo) {
          listingOffset = 0;
          showPage(1);
        } else {
          showCategories();
        }
        break;

      case 2:
        if (!takeToGo) {
          submitSearch(searchTerm);
        }
        break;
    }
  }

  private void showConfirmation() {
    int index;

    showingConfirm = true;
    hasMore = false;
    pageIndex = 0;
    listingOffset = 0;
    loaded = false;
    app.idleCount = 0;
    resultList.clear();

    displayForm.open(this, 0);
    displayForm.title = takeToGo ? "Take It To Go" : "Confirmation";
    displayForm.listStyle = '#';
    displayForm.setScreenState(0);
    displayForm.helpIndex = newCategory ? 11 : 9;
    displayForm.trimSuffix = false;
    navigator.locationForm = app.locationInput;

    if (pageStack != null) {
      pageStack.removeAllElements();
    }

    SpQueryHelper.addCommands(displayForm, 1010);
    if (takeToGo) {
      displayForm.addItem("Get Updates");
      displayForm.addItem("View Listings");
      index = 0;
    } else {
      String location = queryModel.toDisplayString();
      if (location != null && location.length() > 0) {
        displayForm.addItem(new StringBuffer().append("Location\n").append(location).toString());
      } else {
        displayForm.addItem("Location");
      }

      String categoryLabel = getCategoryTitle();
      if (searchTerm != null && searchTerm.length() > 0) {
        categoryLabel = new StringBuffer().append(categoryLabel).append('\n').append(searchTerm)
            .toString();
      }
      displayForm.addItem(categoryLabel);

      if (location != null
          && location.length() > 0
          && searchTerm != null
          && searchTerm.length() > 0) {
        displayForm.addItem("Search");
        index = 2;
      } else {
        index = 0;
      }
    }

    displayForm.selected = index;
    app.show(displayForm);
  }

  private void chooseCategory(int decision, String text) {
    if (decision > 0) {
      applySearch(text);
    } else {
      showEntries(-1);
    }
  }

  private void showEntries(int group) {
    Vector items;

    if ((items = app.getData(group < 0 ? 5 : group + 6)) != null && items.size() > 0) {
      if (group < 0) {
        items.removeElementAt(0);
      }
    }

    SpQueryHelper.showPagedList(
        this, group < 0 ? 4 : 5, items, displayForm);
  }

  private void browseCategory(int decision, String text) {
    if (decision > 0) {
      applySearch(text);
    } else {
      showCategoryPicker();
    }
  }

  private void applySearch(String searchTerm) {
    this.searchTerm = searchTerm;
    showConfirmation();
  }

  private void showCategoryPicker() {
    categoryScreen.open(this, 3);
    categoryScreen.setSubtitle(
        newCategory ? this.app.getData((byte) 13, keyListingNew) : this.app.getData((byte) 13, keyListing));
    categoryScreen.setTitle(newCategory ? "New Category" : getCategoryTitle());
    categoryScreen.footer = "Use # for space.";
    categoryScreen.setMaxLength(14);
    categoryScreen.setMinLength(3);
    categoryScreen.setText("");
    categoryScreen.message = "Press * for Home";
    app.show(categoryScreen);
  }

  private void submitSearch(String searchTerm) {
    searching = false;
    hasMore = false;
    urlBuffer.delete(0, urlBuffer.length());
    if (searchTerm == null) {
      searchTerm = "";
    }

    urlBuffer.append(
        "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_submit_yp&PS=10&");
    if (queryModel.zipCode.length() > 0) {
      urlBuffer.append(baseQuery).append("&RZ=").append(queryModel.zipCode);
    } else if (queryModel.streetName.length() > 0) {
      urlBuffer.append(baseQuery).append("&PP=NA&RE=");
      if (queryModel.houseNumber.length() > 0) {
        urlBuffer.append(new StringBuffer().append(queryModel.houseNumber).append(' ').toString());
      }
      urlBuffer.append(queryModel.streetName);
      urlBuffer.append("&RT=").append(queryModel.city);
      urlBuffer.append("&RS=").append(queryModel.state);
    } else if (queryModel.city.length() > 0) {
      urlBuffer
          .append("STYPE=S&R=N&S=")
          .append(queryModel.state);
      urlBuffer.append("&T=").append(queryModel.city);
    } else {
      urlBuffer.append("PP=NA&STYPE=S&S=").append(queryModel.state);
    }

    urlBuffer.append(
        newCategory
            ? new StringBuffer().append("&C=").append(searchTerm).toString()
            : new StringBuffer().append("&N=").append(searchTerm).toString());
    if (newCategory && app.jumpLetter != '\u0000') {
      String dividerLetter = new Character(app.jumpLetter).toString().toUpperCase();
      urlBuffer.append("&PB=").append(dividerLetter);
      app.jumpLetter = 0;
    }

    if (queryModel.streetName.length() == 0
        && queryModel.zipCode.length() == 0
        && app.menuPhase == 2
        && newCategory) {
      setStatus(1);
    }

    sendRequest(urlBuffer.toString());
  }

  private void requestAddressBook() {
    searching = false;
    hasMore = false;
    myDirectory = true;

    urlBuffer.delete(0, urlBuffer.length());
    if (app.getHomePageContext()) {
      urlBuffer.append(
          "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=wap_address_book");
      urlBuffer.append("&DEV=");
      urlBuffer.append(app.userName).append("_");
      urlBuffer.append(app.password);
    } else {
      urlBuffer.append(
          "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=wap_abook_login&OP=login");
      urlBuffer.append("&USERNAME=").append(app.userName);
      urlBuffer.append("&PASSWORD=").append(app.password);
      urlBuffer.append("&DEV=");
      urlBuffer.append(app.userName).append("_");
      urlBuffer.append(app.password);
    }

    sendRequest(urlBuffer.toString());
  }

  private void showCategories() {
    Vector categoryItems = getCategoryList();
    if (categoryItems.size() > 1) {
      SpQueryHelper.showPagedList(
          this,
          (newCategory ? 2 : 1),
          categoryItems,
          displayForm);
    } else if (newCategory) {
      chooseCategory(0, null);
    } else {
      showCategoryPicker();
    }
  }

  private Vector getCategoryList() {
    Vector savedCategories;
    if ((savedCategories =
            SearchHistory.parseItems(
                newCategory ? 1 : 2))
        == null) {
      savedCategories = new Vector();
      savedCategories.addElement(
          newCategory ? "New Category" : app.getData((byte) 13, keyCategory));
    } else {
      savedCategories.insertElementAt(
          newCategory ? "New Category" : app.getData((byte) 13, keyCategory), 0);
    }

    return savedCategories;
  }

  private String getCategoryTitle() {
    return app.getData((byte) 13, newCategory ? keyCategoryNew : keyAll);
  }

  private void findCategories(String category) {
    hasMore = false;
    searching = true;
    sendRequest(
        new StringBuffer()
            .append(
                "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=find_categories&CAT=")
            .append(category)
            .toString());
  }

  private void sendRequest(String url) {
    String pagerUrl;
    byte queryType;

    if (searching) {
      SpQueryHelper.startPagedQuery(
          this, 88, url, null, resultList, (byte) 25);
      return;
    }

    searching = false;
    SpQueryHelper.clearPageState();
    SpQueryHelper.savePageState(resultList);
    if (hasMore) {
      if (myDirectory) {
        urlBuffer.delete(0, urlBuffer.length());
        urlBuffer.append(
            "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=wap_address_book");
        urlBuffer.append("&DEV=").append(app.userName).append("_").append(app.password);
        pagerUrl = urlBuffer.toString();
      } else {
        pagerUrl = SpQueryHelper.removeParam(currentUrl, "&PI=");
      }

      currentUrl = pagerUrl;
      pagerUrl = new StringBuffer()
          .append(currentUrl)
          .append("&PI=")
          .append(String.valueOf(pageIndex))
          .toString();
    } else {
      pagerUrl = url;
    }

    currentUrl = pagerUrl;
    app.backCode = 9;
    queryType = (byte)
        (myDirectory
            ? 26
            : newCategory ? 0 : 1);

    if (queryModel.streetName.length() == 0
        && queryModel.zipCode.length() == 0
        && app.menuPhase == 2
        && newCategory) {
      setStatus(1);
    }

    SpQueryHelper.startPagedQuery(
        this, 9, currentUrl, null, resultList, queryType);
    currentUrl = SpQueryHelper.removeParam(currentUrl, "&PB=");
  }

  private void requestBrewAddressBook() {
    urlBuffer.delete(0, urlBuffer.length());
    urlBuffer.append(
        "http://wap.listings.example/cgi/cs_client.cgi?TPL=brew21&XSLT=0&PROC=brew_addressbook&SRC=j2me&");

    urlBuffer.append("BREW_ID=").append(app.getPhone());
    app.promoCount = 0;
    SpQueryHelper.startPagedQuery(
        this, 9, urlBuffer.toString(), null, resultList, (byte) 21);
  }

  // Shows a page of the take-it-to-go cache; page > 0 loads the next block first.
  private void showPage(int page) {
    if (page > 0) {
      cacheCount = SpQueryHelper.loadResults(resultList, "togocache", listingOffset);
      int pageSize = resultList.size();
      if (cacheCount == 0) {
        hasMore = false;
        resultList.line6 = "Cache storage is empty.";
      } else {
        int first = listingOffset + 1;
        int last = first + pageSize - 1;
        resultList.line4 = new StringBuffer()
            .append("Listing ")
            .append(first)
            .append("-")
            .append(last)
            .append(" of ")
            .append(cacheCount)
            .toString();
        if (last >= cacheCount) {
          listingOffset = last;
          hasMore = false;
        } else {
          listingOffset = last;
          hasMore = true;
        }

        resultList.title = Integer.toString(listingOffset);
      }
    }

    resultList.line2 = "junkmap";
    resultList.line5 = "junkdriving";
    SpQueryHelper.showListScreen(
        this,
        false,
        hasMore,
        resultList,
        displayForm,
        (byte) 1,
        searchTerm,
        null);

    displayForm.setScreenState(666);
    displayForm.setScreenState(0);
  }

  private void setStatus(int searchPhase) {
    app.idleCount = searchPhase;
    app.lastSlot = -1;
  }
}
