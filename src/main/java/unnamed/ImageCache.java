/*
 * Keeps a history stack of MessageListScreen entries, with caches of attachment images around the
 * top entry's current position. It also keeps a set of indices that failed to load. push, pop and
 * reload change the top entry under lock, clear the caches and set interrupted so a running
 * loadAround pass stops early. setIndex and wakeWorker mark the cache dirty and notify threads
 * waiting on this object. loadAround either fills the caches outward from a position or, once they
 * are filled, slides them one entry through neighbourIndices and replaceCached. Popping the last
 * entry or calling reset drops the singleton, so getInstance builds a fresh one.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    /**
     * Index of the top history entry, -1 when empty; being static it outlives a dropped instance,
     * and reset puts it back to -1.
     */
    private static int historyIndex = -1;
    protected static ImageCache instance;
    protected boolean dirty = false;
    protected boolean ready = true;
    protected int currentIndex = -1;
    private Vector history = new Vector();
    /**
     * Largest size value, read from an attachment's second field, that will be loaded at all; it
     * is also compared with free heap. The constructor sets it from config with default 150000,
     * shared by all instances since it is static.
     */
    private static long maxImageMemory = 1000;
    /**
     * Under the names used here, thumbCache holds unscaled images for up to maxImages positions
     * and imageCache holds scaled images for up to maxThumbs; both are keyed by attachment index.
     */
    private Hashtable thumbCache;
    private Hashtable imageCache;
    /**
     * Indices that were too large or failed to load; they are skipped until the caches are cleared
     * or a later load of that index succeeds.
     */
    private Hashtable failedImages;
    private int maxThumbs = 10;
    private int maxImages = 4;
    /**
     * Raised by push, pop and reload so that an ongoing loadAround pass stops; loadAround clears
     * it when it starts.
     */
    private boolean interrupted = false;
    /**
     * Guards the caches and history against a concurrent loadAround pass.
     */
    private Object lock = new Object();
    private MessageListScreen previousEntry;
    /**
     * Position the caches were last built around; neighbourIndices compares it with the next
     * position to decide the shift direction.
     */
    private int lastIndex;
    /**
     * Pass counter: a pass remembers its starting value and stops if the value rises meanwhile.
     */
    private int loadCounter;
    private boolean workerActive = false;
    private int direction;
    private MessageListScreen currentEntry;
    private BaseScreen currentScreen;
    private boolean active = false;

	private ImageCache() {
		thumbCache = new Hashtable();
		imageCache = new Hashtable();
		failedImages = new Hashtable();
		history = new Vector();
		maxImageMemory = ConfigManager.getInstance().getLong(
				"MaxMemoryAllocationForImage", 150000);
		maxThumbs = ConfigManager.getInstance().getInt("MaxCachedThumbsNumber",
				10);
		maxImages = ConfigManager.getInstance().getInt(
				"MaxCachedImagesNumber", 4);
		previousEntry = null;
		lastIndex = -1;
	}

    public static ImageCache getInstance() {
        if(instance == null)
            instance = new ImageCache();
        return instance;
    }

    public final void push(MessageListScreen entry) {
        // interrupted is raised before taking the lock so a loading pass holding it can notice and
        // finish sooner.
        interrupted = true;
        synchronized(lock) {
            currentIndex = -1;
            active = true;
            history.addElement(entry);
            previousEntry = currentEntry;
            currentEntry = entry;
            thumbCache.clear();
            imageCache.clear();
            failedImages.clear();
            Runtime.getRuntime().gc();
            historyIndex++;
        }
        // The first entry on an empty history resets the load counter and starts an IdleGcThread
        // with this cache.
        if(historyIndex == 0) {
            loadCounter = 0;
            ready = false;
            (new IdleGcThread(this)).start();
        }
        AppController.pushScreenObject(entry);
        AppController.getInstance().refresh();
    }

    public final void pop() {
        interrupted = true;
        synchronized(lock) {
            thumbCache.clear();
            imageCache.clear();
            failedImages.clear();
            // Drops the top entry; removeAt clears previousEntry or currentEntry when they refer
            // to it.
            removeAt(historyIndex);
            previousEntry = currentEntry;
            Runtime.getRuntime().gc();
            historyIndex--;
        }
        // History now empty: the screen saved by setScreen returns, waiters are released, and the
        // singleton and the related statics are cleared.
        if(historyIndex < 0) {
            active = false;
            if(currentScreen instanceof ConversationScreen)
                ((ConversationScreen) currentScreen).requestRefresh(false);
            AppController.pushScreenObject(currentScreen);
            AppController.getInstance().refresh();
            wakeWorker();
            ImageCache.instance = null;
            ScreenManager.getInstance().clearPreviousForm((BaseScreen) null);
            AppController.clearScreen((BaseScreen) null);
            MessageListScreen.messageManager = null;
            System.gc();
        } else {
            // Otherwise the entry beneath becomes current, and dirty marks the caches for
            // rebuilding.
            dirty = true;
            currentEntry = (MessageListScreen) history.elementAt(historyIndex);
            AppController.pushScreenObject(currentEntry);
            AppController.getInstance().refresh();
            try {
                // Wakes a worker waiting on the singleton.
                synchronized(instance) {
                    instance.notifyAll();
                }
            } catch (Exception _ex) {
                // If notifying through instance throws, for example because it is already null,
                // this object's own monitor is tried and any error is ignored.
                try {
                    notify();
                } catch (Exception _ex2) { }
            }
            refresh();
        }
    }

    public final void reload() {
        String folderName = null;
        int userId = 0;
        interrupted = true;
        synchronized(lock) {
            thumbCache.clear();
            imageCache.clear();
            failedImages.clear();
            // Folder and user are read before removeAt, which may set currentEntry to null.
            folderName = currentEntry.getFolderName();
            userId = currentEntry.userId;
            removeAt(historyIndex);
            previousEntry = currentEntry;
            Runtime.getRuntime().gc();
        }
        MessageListScreen entry = new MessageListScreen(userId, folderName);
        push(entry);
        synchronized(lock) {
            // push raised historyIndex although removeAt had already taken the old entry out, so
            // lowering it keeps the depth unchanged.
            historyIndex--;
        }
        // The new entry starts at the value last given to setDirection.
        entry.setIndex(direction);
        entry.showCurrentMessage();
        entry.handleBack(true);
    }

    // Returns the index to drop from a cache and the index to load into it
    // when the position moves from prev to cur.
    private int[] neighbourIndices(int cacheSize, int prev, int cur) {
        int indices[] = { cur, cur };
        int size = currentEntry.getAttachments().size();
        // Moving forward drops the lowest slot of the window and adds one beyond the top. This
        // includes the wrap from the last index to 0 but not the wrap from 0 to the last. With 4
        // slots the window is cur-2..cur+1, so going from 4 to 5 drops 2 and adds 6.
        if(prev < cur && (cur != size - 1 || prev != 0) || prev == size - 1 && cur == 0) {
            if(cacheSize % 2 == 0) {
                indices[0] -= cacheSize / 2 + 1;
                indices[1] += cacheSize / 2 - 1;
            } else {
                indices[0] -= (cacheSize + 1) / 2;
                indices[1] += (cacheSize + 1) / 2 - 1;
            }
        } else if(cacheSize % 2 == 0) {
            indices[0] += cacheSize / 2;
            indices[1] -= cacheSize / 2;
        } else {
            indices[0] += (cacheSize + 1) / 2;
            indices[1] -= (cacheSize + 1) / 2 - 1;
        }
        // Wraps once into 0..size-1, e.g. -1 becomes size-1; one wrap suffices because callers
        // pass a cacheSize smaller than size.
        indices[0] = ((indices[0] < 0) ? (size + indices[0]) : (indices[0] >= size) ? indices[0] - size : indices[0]);
        indices[1] = ((indices[1] < 0) ? (size + indices[1]) : (indices[1] >= size) ? indices[1] - size : indices[1]);
        return indices;
    }

    /**
     * Evicts leave, then tries to load add unless it is marked failed. An item within
     * maxImageMemory but larger than free heap less 10240 is skipped unmarked, so a later move may
     * retry it. One over the limit, or whose load returns null, is marked failed.
     */
    private void replaceCached(Hashtable cache, int leave, int add, boolean scale) {
        cache.remove(new Integer(leave));
        Integer index = new Integer(add);
        if(!failedImages.containsKey(index)) {
            Image img = null;
            try {
                Object attDetails[] = (Object[]) currentEntry.getAttachments().elementAt(add);
                long s = Long.parseLong(String.valueOf(attDetails[1]));
                if(s <= maxImageMemory && Runtime.getRuntime().freeMemory() - 10240 >= s)
                    img = StyleManager.loadImage(currentEntry.getFolderName(), (String)attDetails[0], false);
                else if(s <= maxImageMemory)
                    return;
                if(img == null || s > maxImageMemory)
                    failedImages.put(index, index);
                else {
                    if(scale)
                        img = MessageListScreen.scaleImage(img);
                    cache.put(new Integer(add), img);
                }
                System.gc();
            } catch(Throwable th) {
                DebugForm.logError(this, th, "exception while replacing cached images");
            } finally {
                System.gc();
            }
        }
    }

    /**
     * Sets ready and dirty, then notifies threads waiting on the singleton; pop and reset call it
     * before dropping the instance.
     */
    private synchronized void wakeWorker() {
        ready = true;
        dirty = true;
        instance.notifyAll();
    }

    /**
     * Entries come back in slot 0; slot 1, when present, replaces the current entry's attachments.
     */
    public final Vector loadEntries(String folderName) {
        Vector vectors[] = StyleManager.loadVectors(folderName);
        if(vectors[1] != null)
            currentEntry.setAttachments(vectors[1]);
        return vectors[0];
    }

    public final int getCount() {
        int count = 0;
        if(currentEntry.getAttachments() != null)
            count = currentEntry.getAttachments().size();
        return count;
    }

    public final Object[] getItem(int index) {
        return (Object[]) (Object[]) currentEntry.getAttachments().elementAt(index);
    }

    public final boolean isImageValid(Integer index) {
        if(!failedImages.containsKey(index))
            return true;
        else
            return false;
    }

    /**
     * Looks in the scaled cache only and returns null on a miss without loading.
     */
    public final Image getThumb(Integer index) {
        return (Image) imageCache.get(index);
    }

    /**
     * Serves the unscaled cache first; on a miss it loads the attachment without caching it, if it
     * fits maxImageMemory and free heap. Otherwise, or on any error, it returns null.
     */
    public final Image getImage(Integer index) {
        Image image = null;
        if((image = (Image) thumbCache.get(index)) == null) {
            try {
                Object attDetails[] = (Object[]) (Object[]) currentEntry.getAttachments().elementAt(index.intValue());
                long s = Long.parseLong(String.valueOf(attDetails[1]));
                long maxMem = Runtime.getRuntime().freeMemory() - 10240;
                if(s <= maxImageMemory && maxMem >= s) {
                    image = StyleManager.loadImage(currentEntry.getFolderName(), (String)attDetails[0], false);
                } else
                    Runtime.getRuntime().gc();
            } catch(Throwable _ex) {
            }
        }
        return image;
    }

	private void refresh() {
		currentEntry.showCurrentMessage();
		currentEntry.handleBackPressed(true);
	}

    public final synchronized void setIndex(int index) {
        // Wakes waiters only for a real change: a new non-negative index, or a current entry that
        // differs from the previous one. The method is synchronized because notifyAll needs this
        // object's monitor.
        if(index >= 0 && currentIndex != index || (previousEntry != null && !previousEntry.equals(currentEntry))) {
            dirty = true;
            currentIndex = index;
            notifyAll();
        }
    }

    public final void setScreen(BaseScreen2 screen) {
        currentScreen = (BaseScreen) screen;
    }

    public final void cleanup() {
        MessageListScreen.stopPlayback();
    }

    public final boolean isActive() {
        return active;
    }

    public final BaseScreen2 getScreen() {
        return currentScreen;
    }

    public final String getTitle() {
        return MessageListScreen.getCurrentTitle();
    }

    public final void activate() {
        currentEntry.refreshInput();
    }

    /**
     * Clears all state including the static historyIndex, wakes waiters and drops the singleton;
     * unlike pop it does not bring back the saved screen.
     */
    public final void reset() {
        history.removeAllElements();
        previousEntry = null;
        currentEntry = null;
        imageCache.clear();
        thumbCache.clear();
        failedImages.clear();
        historyIndex = -1;
        active = false;
        wakeWorker();
        instance = null;
        Runtime.getRuntime().gc();
    }

    public final BaseScreen2 getCurrent() {
        return currentEntry;
    }

    private void removeAt(int index) {
        // Clears previousEntry or currentEntry when they refer to the entry at index, then removes
        // the element at historyIndex; both callers pass historyIndex.
        if(history.elementAt(index) == previousEntry)
            previousEntry = null;
        if(history.elementAt(index) == currentEntry)
            currentEntry = null;
        history.removeElementAt(historyIndex);
    }

    public final String getCurrentTitle() {
        return currentEntry.getFolderName();
    }

    public final void setDirection(int direction) {
        this.direction = direction;
    }

    // The names other files use for the members above.

    public final void browse() {
        cleanup();
    }

    /** Opens the picture shown (the Options menu's first entry, as the select key does). */
    public final void select() {
        cleanup();
    }

    public final void cancel() {
        pop();
    }

    public static Image scaleImage(Image image, int targetHeight) {
        return ImageViewer.scaleImage(image, targetHeight);
    }

	static int nextLoad(ImageCache cache) {
		// Returns the counter value from before the increment.
		return cache.loadCounter++;
	}

	static boolean isWorkerActive(ImageCache cache) {
		return cache.workerActive;
	}

	static boolean setWorkerActive(ImageCache cache, boolean flag) {
		cache.workerActive = flag;
		return flag;
	}

	static int getLoadCount(ImageCache cache) {
		return cache.loadCounter;
	}

	// Fills the caches around nextIndex, alternating forward and backward,
	// or shifts them by one entry when they are already filled.
	static void loadAround(ImageCache imageCache, int nextIndex) {
		// Nothing to do when the position is unchanged and nothing has interrupted since.
		if (imageCache.lastIndex == nextIndex && !imageCache.interrupted)
			return;
		int loads = imageCache.loadCounter;
		imageCache.interrupted = false;
		// Once more than one pass has started, both caches are emptied so the code below refills
		// them rather than shifting.
		if (imageCache.loadCounter > 1 || imageCache.interrupted) {
			imageCache.imageCache.clear();
			imageCache.thumbCache.clear();
		}
		if (imageCache.imageCache.size() == 0) {
			synchronized (imageCache.lock) {
				try {
					int attachmentsCount = imageCache.currentEntry
							.getAttachments().size();
					// Example: 20 attachments, maxThumbs 10, maxImages 4 and nextIndex 5 fill
					// slots 5, 4, 6, 3, 7, 2, 8, 1, 9, 0 with scaled images and keep unscaled
					// copies of 5, 4, 6 and 3.
					int thumbCount = Math.min(attachmentsCount,
							imageCache.maxThumbs);
					int imageCount = Math.min(attachmentsCount,
							imageCache.maxImages);
					for (int pos = 0; pos < thumbCount; pos++) {
						// Stops as soon as an interrupt or a newer pass shows up, bumping the
						// counter once more.
						if (imageCache.interrupted || loads < imageCache.loadCounter) {
							imageCache.loadCounter++;
							break;
						}
						// Even positions step forward and odd ones backward from nextIndex,
						// wrapping once past either end.
						int slot = nextIndex
							+ (pos % 2 == 0 ? pos / 2 : -(pos + 1) / 2);
						if (slot < 0) {
							slot = attachmentsCount + slot;
						} else if (slot >= attachmentsCount) {
							slot = slot - attachmentsCount;
						}
						// A position of -1 means nothing is selected; the loop ends before
						// touching the attachment list.
						if (nextIndex == -1)
							break;
						Object[] attDetails = (Object[]) imageCache.currentEntry
								.getAttachments().elementAt(slot);
						Integer index = new Integer(slot);
						long s = Long.parseLong(String.valueOf(attDetails[1]));
						if (s > imageCache.maxImageMemory) {
							imageCache.failedImages.put(index, index);
							continue;
						}
						long maxMem = Runtime.getRuntime().freeMemory() - 10240;
						// Short on memory: collect garbage, then skip this slot, or end the pass
						// if it is the selected slot itself.
						if (maxMem < s) {
							Runtime.getRuntime().gc();
							if (nextIndex == slot)
								break;
							else
								continue;
						}
						Image img = StyleManager.loadImage(imageCache.currentEntry
								.getFolderName(), (java.lang.String) attDetails[0],
								false);
						if (imageCache.interrupted || loads < imageCache.loadCounter) {
							imageCache.loadCounter++;
							break;
						}
						if (img == null) {
							imageCache.failedImages.put(index, index);
							continue;
						}
						imageCache.failedImages.remove(index);
						Image scaled = MessageListScreen.scaleImage(img);
						if (imageCache.interrupted || loads < imageCache.loadCounter) {
							imageCache.loadCounter++;
							break;
						}
						imageCache.imageCache.put(index, scaled);
						// Only the first imageCount positions, the ones nearest nextIndex, also
						// keep the unscaled image.
						if (pos < imageCount) {
							imageCache.thumbCache.put(index, img);
						}
						System.gc();
					}

				} catch (Throwable th) {
					DebugForm.logError(imageCache, th, "exception while caching images");
				} finally {
					System.gc();
				}
			}
		} else {
			synchronized (imageCache.lock) {
				int attachmentsCount = imageCache.currentEntry.getAttachments().size();
				int thumbCount = Math.min(attachmentsCount, imageCache.maxThumbs);
				int imageCount = Math.min(attachmentsCount, imageCache.maxImages);
				// Already filled: each cache slides by one step only when it holds fewer than all
				// attachments; when it holds all of them there is nothing to swap.
				if (thumbCount < attachmentsCount) {
					int indices[] = imageCache.neighbourIndices(thumbCount,
							imageCache.lastIndex, nextIndex);
					imageCache.replaceCached(imageCache.imageCache, indices[0],
							indices[1], true);
				}
				if (imageCount > 0 && imageCount < attachmentsCount) {
					int indices[] = imageCache.neighbourIndices(imageCount,
							imageCache.lastIndex, nextIndex);
					imageCache.replaceCached(imageCache.thumbCache, indices[0],
							indices[1], false);
				}
			}
		}
		// Records the position for the next call's direction test, then redraws the current entry.
		imageCache.lastIndex = nextIndex;
		imageCache.refresh();
	}

	static int setLoadCount(ImageCache cache, int value) {
		return cache.loadCounter = value;
	}
	
}
