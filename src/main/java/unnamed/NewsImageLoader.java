/*
 * Keeps the app's network requests and an in-memory image cache. Message builders assemble tagged
 * markup from shared device fields, encode it as UTF-8 into the shared pending message and push it
 * over one long-lived socket worker; retryLastMessage resends that message by socket, by the
 * upload port or by an HTTP fetcher. Images use a separate socket worker: requestImage queues a
 * ref, and a caller polls processLoadingQueue. That method sends one request at a time, or one
 * batch for logos and placeholder-size images, and moves each ref through the state table until
 * parseImageFeed caches the reply.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;

public final class NewsImageLoader {
	public static String serverHost = "127.0.0.1";
	public static int serverPort = 13579;
	public static String imageHost = "127.0.0.1";
	public static int imagePort = 13579;
	private static int uploadPort = 13577;
	/**
	 * Timeout in milliseconds given to each socket and HTTP worker created here.
	 */
	private static int socketTimeout = 45000;
	/**
	 * Time of the last fresh socket connection; sendPendingMessage compares it with the refresh
	 * interval to decide whether to reconnect.
	 */
	private static long lastConnectTime = 0;

	public static int fontSize = 1;
	public static int imageSize = 50;
	public static int thumbnailSize = 176;
	public static int imagesPerArticle = 1;
	public static int requestMode = 2;

	/**
	 * Queue states; processLoadingQueue compares them with ==, so the table must hold these exact
	 * instances, not equal Integers built elsewhere.
	 */
	private static Integer stateRequested = new Integer(1);
	private static Integer stateLoading = new Integer(11);
	private static Integer stateLoaded = new Integer(12);
	private static Integer stateError = new Integer(13); // cannot load
	private static Integer stateNoMemory = new Integer(17);

	public static int channelId = 0;

	private static Hashtable images; // ref_id - image instance
	private static Hashtable imageStates; // ref_id - loading state
	/**
	 * Refs still to fetch, in order; the head is the next single ref sent.
	 */
	private Vector loadingQueue;
	/**
	 * Every ref handed out since the last release, so the release methods know which cache entries
	 * to drop.
	 */
	private Vector requestedRefs;
	private String currentRef;
	/**
	 * Suffix shared by placeholder-size images, such as "_50.jpg" when imageSize is 50; set in the
	 * constructor.
	 */
	private static String placeholderName;

	private static SocketClient socketWorker;
	private static SocketClient imageWorker;
	/**
	 * Last message built, kept so retryLastMessage can resend it.
	 */
	private static byte[] pendingMessage;
	/**
	 * connected marks that the last message went over the main socket, uploading that it went to
	 * the upload port; retryLastMessage picks its path from them.
	 */
	private boolean connected;
	private boolean uploading;

	private static HttpFetcher retryWorker;

	/**
	 * The tables are static yet built here, so each new instance empties the image cache and
	 * states that the static methods share.
	 */
	public NewsImageLoader() {
		images = new Hashtable();
		imageStates = new Hashtable();
		loadingQueue = new Vector();
		requestedRefs = new Vector();
		placeholderName = new StringBuffer("_").append(imageSize).append(".jpg").toString();
	}

	/**
	 * The main socket worker wins over the HTTP retry worker; 0 when neither exists.
	 */
	public static int getState() {
		if (socketWorker != null) {
			return socketWorker.getStateCode();
		} else if (retryWorker != null) {
			return retryWorker.state;
		}

		return 0;
	}

	public static int getProgress() {
		if (socketWorker != null) {
			return socketWorker.getProgress();
		} else if (retryWorker != null) {
			return retryWorker.getProgress();
		}

		return 0;
	}

	public static long getRequestStartTime() {
		if (socketWorker != null) {
			return SocketClient.getLastStartTime();
		}

		return 0;
	}

	/**
	 * Integer division truncates, so 1536 bytes report as 1.
	 */
	public static int getReceivedKb() {
		return SocketClient.totalBytesReceived / 1024;
	}

	/**
	 * Whole bytes per millisecond over the last read, e.g. 51200 bytes in 100 ms give 512; a zero
	 * duration returns 0 rather than dividing by zero.
	 */
	public static int getBytesPerMs() {
		if (SocketClient.lastReadDuration == 0) {
			return 0;
		}

		return SocketClient.totalBytesReceived / (int) SocketClient.lastReadDuration;
	}

	public static byte[] getResponseBytes() {
		if (socketWorker != null) {
			return socketWorker.getResponse();
		} else if (retryWorker != null) {
			return retryWorker.data;
		}

		return null;
	}

	/**
	 * Drops the open connection first when it has been idle longer than the settings refresh
	 * interval or last served an upload.
	 */
	private void sendPendingMessage() {
		int idleTime = (int) (System.currentTimeMillis() - lastConnectTime);
		if (idleTime > BaoNetCanvas.settings.refreshInterval || uploading) {
			if (socketWorker != null) {
				socketWorker.disconnect();
				socketWorker = null;
			}
		}

		// Marks the socket path so retryLastMessage resends by socket next time.
		connected = true;
		uploading = false;

		// A new worker takes the message in its constructor and sends it once started; an open one
		// sends it directly.
		if (socketWorker == null) {
			lastConnectTime = System.currentTimeMillis();
			socketWorker = new SocketClient(serverHost, serverPort, socketTimeout, pendingMessage);
			socketWorker.start();
		} else {
			socketWorker.send(pendingMessage);
		}
	}

	/**
	 * Drops the current connection, switches to the fixed feed host and port, and resends the
	 * pending message on a new worker.
	 */
	public static void reconnect() {
		if (socketWorker != null) {
			socketWorker.disconnect();
			socketWorker = null;
		}

		serverHost = "feed-server.example";
		serverPort = 13579;
		socketWorker = new SocketClient(serverHost, serverPort, socketTimeout, pendingMessage);
		socketWorker.start();
	}

	public static Image getImage(String imageRefId) {
		if (imageRefId == null) {
			return null;
		}

		return (Image) images.get(imageRefId);
	}

	/**
	 * Replaces 'Đ' by 'D' in the site code, so "ĐN" gives "/LOGOS/DN.png".
	 */
	public static String logoPath(String siteCode) {
		return new StringBuffer("/LOGOS/").append(siteCode.replace('Đ', 'D')).append(".png").toString();
	}

	/**
	 * Path of the first image of a news item at imageSize, e.g. site "VN", id 123 and size 50 give
	 * "/NEWS/VN/123_1_50.jpg".
	 */
	public static String newsImagePath(String siteCode, int newsId) {
		return new StringBuffer("/NEWS/").append(siteCode).append("/").append(newsId).append("_1_").append(imageSize).append(".jpg")
				.toString();
	}

	public static String newsImagePathWithSize(String siteCode, int newsId, int imageIndex) {
		return new StringBuffer("/NEWS/").append(siteCode).append("/").append(newsId).append('_').append(imageIndex).append('_').append(imageSize)
				.append(".jpg").toString();
	}

	/**
	 * The image index goes in the middle and the thumbnail size at the end.
	 */
	public static String newsThumbPath(String siteCode, int newsId, int imageIndex) {
		return new StringBuffer("/NEWS/").append(siteCode).append("/").append(newsId).append('_').append(imageIndex).append('_').append(thumbnailSize)
				.append(".jpg").toString();
	}

	/**
	 * For a path with .jpg or .png after its first character, keeps everything up to the last
	 * underscore and puts the thumbnail size there, so "/NEWS/VN/123_1_50.jpg" becomes
	 * "/NEWS/VN/123_1_176.jpg"; any other non-null string gets "_176.jpg" appended. With an
	 * extension but no underscore the prefix is empty and the result is "176.jpg".
	 */
	public static String thumbnailName(String imagePath) {
		if (imagePath != null && (imagePath.indexOf(".jpg") > 0 || imagePath.indexOf(".png") > 0)) {
			return new StringBuffer(imagePath.substring(0, imagePath.lastIndexOf('_') + 1)).append(thumbnailSize).append(".jpg").toString();
		} else if (imagePath != null) {
			return new StringBuffer(imagePath).append('_').append(thumbnailSize).append(".jpg").toString();
		}

		return null;
	}

	/**
	 * Same rule as thumbnailName with the given size, e.g. size 50 turns "a_1_176.jpg" into
	 * "a_1_50.jpg".
	 */
	public static String imageNameWithSize(String imagePath, int size) {
		if (imagePath != null && (imagePath.indexOf(".jpg") > 0 || imagePath.indexOf(".png") > 0)) {
			return new StringBuffer(imagePath.substring(0, imagePath.lastIndexOf('_') + 1)).append(size).append(".jpg").toString();
		} else if (imagePath != null) {
			return new StringBuffer(imagePath).append('_').append(size).append(".jpg").toString();
		}

		return null;
	}

	public static void cacheImage(String name, Image image) {
		images.put(name, image);
	}

	/**
	 * Stops the image worker, empties the queue and drops cached images requested since the last
	 * release, keeping logos and placeholder-size images.
	 */
	public final void releaseUnusedImages() {
		if (imageWorker != null) {
			imageWorker.disconnect();
			imageWorker = null;
		}

		// forgetQueued reads the queue, so it must run before the queue is cleared.
		forgetQueued();
		loadingQueue.removeAllElements();

		// remove all image instances in hash table to reclaim memory
		String imageRef;
		for (int i = 0; i < requestedRefs.size(); i++) {
			imageRef = (String) requestedRefs.elementAt(i);
			// skip logos and placeholder images
			if (imageRef.indexOf("LOGOS") != -1 || imageRef.indexOf(placeholderName) != -1) {
				continue;
			}

			images.remove(imageRef);
		}

		requestedRefs.removeAllElements();
	}

	/**
	 * Like releaseUnusedImages, but drops every requested image, logos included, and also asks
	 * ImageFactory to release its cache.
	 */
	public final void clearAllImages() {
		if (imageWorker != null) {
			imageWorker.disconnect();
			imageWorker = null;
		}

		forgetQueued();
		loadingQueue.removeAllElements();

		// remove all image instances in hash table to reclaim memory
		String imageRef;
		for (int i = 0; i < requestedRefs.size(); i++) {
			imageRef = (String) requestedRefs.elementAt(i);
			images.remove(imageRef);
		}

		requestedRefs.removeAllElements();

		ImageFactory.releaseCache(true);
	}

	public final void cancelLoading() {
		if (imageWorker != null) {
			imageWorker.disconnect();
			imageWorker = null;
		}

		forgetQueued();
		loadingQueue.removeAllElements();
	}

	// ===============================================================//
	// check memory for image request. //
	// ===============================================================//
	/**
	 * Drops the state of every queued ref, so a ref taken off the queue before it arrived may be
	 * asked for again.
	 */
	private void forgetQueued() {
		for (int i = 0; i < loadingQueue.size(); i++) {
			imageStates.remove(loadingQueue.elementAt(i));
		}
	}

	/**
	 * Devices reporting at least 4000000 bytes skip the check; others collect garbage once when
	 * free heap is below the limit and report false only if it is still below.
	 */
	public static boolean hasMemory() {

		if (BaoNetCanvas.memorySize >= 4000000) {
			return true;
		} else {

			if (Runtime.getRuntime().freeMemory() < BaoNetCanvas.heapLimit) {
				Runtime.getRuntime().gc();
				if (Runtime.getRuntime().freeMemory() < BaoNetCanvas.heapLimit) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}

	}

	/**
	 * Unpacks a reply holding several images: byte 1 is the count, the 8-byte entry table starts
	 * at byte 2, and each entry points at a name followed by its image bytes. Returns the end of
	 * the last entry read, e.g. offset 20, name length 5 and size 256 give 281. Any failure ends
	 * the loop quietly, leaving earlier entries cached and marked.
	 */
	public static int parseImageFeed(byte[] data) {
		int offset = 2, entryPos, nameOffset = 0, nameLength = 0, size = 0;
		try {
			// The count byte is read unsigned, so a feed holds up to 255 images.
			int imageCount = data[1] & 0xFF;
			byte[] nameBytes;
			String name;
			Image image = null;
			// each 8-byte entry: 4-byte name offset, 1-byte name length, 3-byte image size
			for (int i = 0; i < imageCount; i++) {
				entryPos = i << 3;
				// Big-endian 4-byte name offset, each byte masked so it adds as 0 to 255.
				nameOffset = data[offset + entryPos];
				nameOffset &= 0xFF;
				nameOffset <<= 8;
				nameOffset += (data[offset + 1 + entryPos] & 0xFF);
				nameOffset <<= 8;
				nameOffset += (data[offset + 2 + entryPos] & 0xFF);
				nameOffset <<= 8;
				nameOffset += (data[offset + 3 + entryPos] & 0xFF);
				nameLength = data[offset + 4 + entryPos];
				nameBytes = new byte[nameLength];
				System.arraycopy(data, nameOffset, nameBytes, 0, nameLength);
				name = new String(nameBytes, "UTF-8");

				// Big-endian 3-byte image size, at most 16777215; a size of 0 or 1 marks the name
				// as failed.
				size = data[offset + 5 + entryPos] & 0xFF;
				size <<= 8;
				size += (data[offset + 6 + entryPos] & 0xFF);
				size <<= 8;
				size += (data[offset + 7 + entryPos] & 0xFF);
				if (size > 1) {
					// The image bytes follow the name directly, from nameOffset + nameLength.
					image = Image.createImage(data, nameOffset + nameLength, size);
					cacheImage(name, image);
					imageStates.put(name, stateLoaded);
				} else {
					imageStates.put(name, stateError);
				}
			}

		} catch (OutOfMemoryError err) {
		} catch (Exception ex) {
		}

		return nameOffset + nameLength + size;
	}

	/**
	 * Polled repeatedly: each pass settles finished refs, then, if nothing is loading, starts the
	 * next request. Returns true when this pass saw an image finish.
	 */
	public final boolean processLoadingQueue() {
		boolean loading = false;
		boolean imageLoaded = false;
		boolean placeholderLoaded = false;

		Vector batchRefs = null;

		try {
			if (loadingQueue.size() > 0) {
				batchRefs = new Vector();
			}

			for (int i = 0; i < loadingQueue.size(); i++) {
				String refId = (String) loadingQueue.elementAt(i);
				Integer state = (Integer) imageStates.get(refId);
				// Once the placeholder entry that tracks a batch is met, later refs are no longer
				// collected for a new batch.
				if (!placeholderLoaded && placeholderName.equals(refId)) {
					placeholderLoaded = true;
				}

				if (state == stateError) { // cannot load image, remove from
					// queue to check next
					// image
					// The index is stepped back after each removal so the element that slid into
					// slot i is not skipped.
					loadingQueue.removeElementAt(i--);
				} else if (state == stateLoaded) { // image has been loaded
					// remove from queue to check next image
					imageStates.remove(refId); // remove this refId to reload
					// existing image

					loadingQueue.removeElementAt(i--);
					imageLoaded = true;
				} else if (state == stateLoading) {
					loading = true;

					// With no worker the state reads as 0, which ends the wait for this ref
					// without caching anything.
					int loadingState = (imageWorker != null) ? imageWorker.getStateCode() : 0;
					if (loadingState != 1) // worker state 1 means the image is still loading
					{
						// State 2 means the reply arrived: cache the images of the feed.
						if (loadingState == 2) {
							parseImageFeed(imageWorker.getResponse());
						}
						imageStates.remove(refId);
						// A finished batch counts as loaded even if some of its images failed; a
						// single ref counts only if it landed in the cache.
						if (placeholderName.equals(currentRef) || getImage(refId) != null) {
							imageLoaded = true;
						}
						loadingQueue.removeElementAt(i--);
					}
				} else if (!placeholderLoaded && (refId.indexOf(placeholderName) != -1 || refId.indexOf("LOGOS") != -1)) {
					// collect logos and placeholder images for one batch request
					batchRefs.addElement(refId);
				}
			}

			// Only one request is in flight at a time; while one is loading no new one is sent.
			if (loading) {
				// wait for completed
				return imageLoaded;
			} else {
				if (loadingQueue.size() > 0) {
					// request all collected images in one message
					if (batchRefs != null && batchRefs.size() > 1) {
						currentRef = placeholderName;
						loadingQueue.insertElementAt(currentRef, 0);
						imageStates.put(currentRef, stateLoading);

						byte[] messageBytes;

						messageBytes = buildImagesRequest(batchRefs);
						if (imageWorker == null) {
							imageWorker = new SocketClient(imageHost, imagePort, socketTimeout, messageBytes);
							imageWorker.start();
						} else {
							imageWorker.send(messageBytes);
						}

					} else {
						// Otherwise only the head is requested; a head already marked failed is
						// not sent and the next pass removes it.
						currentRef = (String) loadingQueue.firstElement();
						Integer state = (Integer) imageStates.get(currentRef);
						if (state != stateError) {
							byte[] messageBytes;
							messageBytes = buildImageRequest(currentRef);

							if (imageWorker == null) {
								imageWorker = new SocketClient(imageHost, imagePort, socketTimeout, messageBytes);
								imageWorker.start();
							} else {
								imageWorker.send(messageBytes);
							}

							// mark as loading
							imageStates.remove(currentRef);
							// Marked loading after the send, so the next pass waits on the worker
							// for this ref.
							imageStates.put(currentRef, stateLoading);
						}
					}
				} else {
					// An empty queue closes the image connection.
					if (imageWorker != null) {
						imageWorker.disconnect();
						imageWorker = null;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return imageLoaded;
	}

	// ================================================ //
	// Send startupInfo to server. //
	// ================================================ //
	public final void sendStartupInfo(int versionId, boolean b_ms) {
		// The ms tag, set to 1, is added only when b_ms is true; sending through
		// sendPendingMessage also makes this the message that retryLastMessage resends.
		StringBuffer startupBuffer = new StringBuffer();
		startupBuffer.append("<startupInfo src=\"j2me\" dest=\"baonet\">");
		startupBuffer.append(BitmapFont.buildIntTag("ch", channelId));
		startupBuffer.append(BitmapFont.buildIntTag("act", DeviceChecker.accountType));
		startupBuffer.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));
		startupBuffer.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		startupBuffer.append(BitmapFont.buildEscapedTag("pf", DeviceChecker.platform, true));
		startupBuffer.append(BitmapFont.buildTag("dn", DeviceChecker.vendorName));
		startupBuffer.append(BitmapFont.buildTag("ver", DeviceChecker.latestVersion));
		startupBuffer.append(BitmapFont.buildIntTag("pvi", versionId));
		startupBuffer.append(BitmapFont.buildTag("k", DeviceChecker.sessionKey));
		startupBuffer.append(BitmapFont.buildTag("cd", String.valueOf(DeviceChecker.credentialTime)));

		if (b_ms) {
			startupBuffer.append(BitmapFont.buildTag("ms", "1"));
		}

		startupBuffer.append("</startupInfo>");

		pendingMessage = toUtf8Bytes(startupBuffer);
		sendPendingMessage();
	}

	// =====================================================================//
	// send verify user to server. //
	// =====================================================================//
	public final void sendUserVerify(String pass_get, int gID) {
		StringBuffer startupBuffer = new StringBuffer();
		startupBuffer.append("<userVerify src=\"j2me\" dest=\"baonet\">");
		startupBuffer.append(BitmapFont.buildIntTag("ch", channelId));
		startupBuffer.append(BitmapFont.buildIntTag("act", DeviceChecker.accountType));
		startupBuffer.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		startupBuffer.append(BitmapFont.buildTag("k", DeviceChecker.sessionKey));

		if (DeviceChecker.nickName != null && DeviceChecker.nickName.length() > 0) {
			startupBuffer.append(BitmapFont.buildTag("nn", DeviceChecker.nickName));
		}

		startupBuffer.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));
		startupBuffer.append(BitmapFont.buildTag("dn", DeviceChecker.vendorName));
		startupBuffer.append(BitmapFont.buildTag("ver", DeviceChecker.latestVersion));
		startupBuffer.append(BitmapFont.buildTag("ti", String.valueOf(101)));

		// pass_get is appended as it is, so it must already be well-formed tag markup.
		startupBuffer.append(pass_get);

		startupBuffer.append("</userVerify>");

		pendingMessage = toUtf8Bytes(startupBuffer);
		sendPendingMessage();
	}

	public final void sendAdsRequest(int slotIndex) {
		StringBuffer message = new StringBuffer();
		message.append("<adsContentSelect src=\"j2me\">");
		message.append(BitmapFont.buildIntTag("ch", channelId));
		message.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		message.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));
		message.append(BitmapFont.buildIntTag("ai", 204));
		message.append("</adsContentSelect>");

		pendingMessage = toUtf8Bytes(message);
		sendPendingMessage();
	}

	// ===============================================================================//
	// request a news image over the main connection //
	// ===============================================================================//
	public final void requestNewsImage(String imageRefId) {
		// Recorded so the release methods drop it later; this request goes over the main socket,
		// not the image worker.
		requestedRefs.addElement(imageRefId);

		StringBuffer message = new StringBuffer();
		message.append("<img src=\"j2me\" dest=\"vnt\">");
		message.append(BitmapFont.buildIntTag("ch", channelId));
		message.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		message.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));
		message.append(BitmapFont.buildTag("il", imageRefId));
		message.append("</img>");

		pendingMessage = toUtf8Bytes(message);
		sendPendingMessage();
	}

	public final void sendFavoriteNewsUpdate(int newsId, int categoryId, int siteId) {
		StringBuffer message = new StringBuffer();
		message.append("<favoriteNewsUpdate src=\"j2me\">");
		message.append(BitmapFont.buildIntTag("ch", channelId));
		message.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		message.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));
		message.append(BitmapFont.buildTag("k", DeviceChecker.sessionKey));
		message.append(BitmapFont.buildIntTag("ni", newsId));
		message.append(BitmapFont.buildIntTag("ci", categoryId));
		message.append(BitmapFont.buildIntTag("pi", siteId));
		message.append("</favoriteNewsUpdate>");
		pendingMessage = toUtf8Bytes(message);
		sendPendingMessage();
	}

	public final void sendFavoriteImageUpdate(int imageIndex, int newsId, int categoryId, int siteId, String caption) {
		StringBuffer message = new StringBuffer();
		message.append("<favoriteImageUpdate src=\"j2me\">");
		message.append(BitmapFont.buildIntTag("ch", channelId));
		message.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		message.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));
		message.append(BitmapFont.buildTag("k", DeviceChecker.sessionKey));
		message.append(BitmapFont.buildIntTag("im", imageIndex));
		message.append(BitmapFont.buildIntTag("ni", newsId));
		message.append(BitmapFont.buildIntTag("ci", categoryId));
		message.append(BitmapFont.buildIntTag("pi", siteId));
		message.append(BitmapFont.buildTag("icm", caption));
		message.append("</favoriteImageUpdate>");
		pendingMessage = toUtf8Bytes(message);
		sendPendingMessage();
	}

	public final void sendContentFeedback(int viewType, int siteId, int pageIndex, int categoryId, String newsId, int pageSize, String requestData) {
		StringBuffer message = new StringBuffer();
		message.append("<cf src=\"j2me\">");
		message.append(BitmapFont.buildIntTag("ch", channelId));
		message.append(BitmapFont.buildIntTag("act", DeviceChecker.accountType));
		message.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		message.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));
		message.append(BitmapFont.buildTag("k", DeviceChecker.sessionKey));
		message.append(BitmapFont.buildIntTag("vt", viewType));
		message.append(BitmapFont.buildIntTag("pi", siteId));
		message.append(BitmapFont.buildIntTag("gi", pageIndex));
		message.append(BitmapFont.buildIntTag("ci", categoryId));
		message.append(BitmapFont.buildTag("ni", newsId));
		message.append(BitmapFont.buildIntTag("ic", pageSize));
		message.append(BitmapFont.buildIntTag("is", imageSize));
		message.append(BitmapFont.buildIntTag("sw", BaoNetCanvas.screenWidth));
		message.append(BitmapFont.buildIntTag("sh", BaoNetCanvas.screenHeight));

		// The request data tag is escaped and only sent when present.
		if (requestData != null) {
			message.append(BitmapFont.buildEscapedTag("rd", requestData, true));
		}

		message.append("</cf>");
		pendingMessage = toUtf8Bytes(message);
		sendPendingMessage();
	}

	/**
	 * Returns stateNoMemory when hasMemory fails; a new ref is queued, marked requested and
	 * reported as loading; a ref with any state returns that state, so it is not queued again
	 * while it has one.
	 */
	public final Integer requestImage(String imageRefId) {
		// check memory first
		if (!hasMemory()) {
			return stateNoMemory;
		}

		Integer imageState = (Integer) imageStates.get(imageRefId);

		if (imageState == null) {
			imageStates.put(imageRefId, stateRequested);
			loadingQueue.addElement(imageRefId);
			requestedRefs.addElement(imageRefId);
			return stateLoading;
		} else {
			return imageState;
		}
	}

	/**
	 * True for any recorded state, including requested, loading or failed, not only for cached
	 * images.
	 */
	public static boolean isImageCached(String imageRefId) {
		if (imageRefId == null || imageStates.get(imageRefId) == null) {
			return false;
		}

		return true;
	}

	/**
	 * Resends the pending message by the path the last one took: the main socket, the upload port,
	 * or otherwise an HTTP fetcher.
	 */
	public final void retryLastMessage() {
		if (pendingMessage == null) {
			return;
		}

		// for socket connection
		if (connected) {
			sendPendingMessage();
		} else if (uploading) {
			if (socketWorker != null) {
				socketWorker.disconnect();
				socketWorker = null;
			}

			connected = false;
			uploading = true;

			lastConnectTime = System.currentTimeMillis();
			socketWorker = new SocketClient(imageHost, uploadPort, socketTimeout, pendingMessage);
			socketWorker.start();
		} else {
			// The HTTP path rebuilds the message from a string, stops any earlier fetcher and
			// clears both flags before starting a new one.
			String msg = new String(pendingMessage);
			if (BaoNetCanvas.deviceType == 20) {
				stopAll();
			}

			if (retryWorker != null) {
				retryWorker.reset();
				retryWorker = null;
			}

			connected = false;
			uploading = false;

			try {
				pendingMessage = msg.getBytes("UTF-8");

				retryWorker = new HttpFetcher(msg, socketTimeout);
				retryWorker.start();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Stops and forgets the HTTP fetcher so the status getters no longer read it.
	 */
	public static void stopRetry() {
		if (retryWorker != null) {
			retryWorker.reset();
			retryWorker = null;
		}
	}

	/**
	 * Closes both socket workers and empties the queue, forgetting queued states so those refs can
	 * be requested again; cached images stay.
	 */
	public final void stopAll() {
		if (socketWorker != null) {
			socketWorker.disconnect();
			socketWorker = null;
		}

		if (imageWorker != null) {
			imageWorker.disconnect();
			imageWorker = null;
		}

		forgetQueued();
		loadingQueue.removeAllElements();
	}

	/**
	 * A ref without .jpg or .png is taken as a base name and gets the thumbnail suffix, e.g. "abc"
	 * is sent as "abc_176.jpg".
	 */
	private byte[] buildImageRequest(String imageRef) {
		StringBuffer buffer = new StringBuffer(imageRef);
		if (imageRef.indexOf(".jpg") == -1 && imageRef.indexOf(".png") == -1) {
			buffer.append("_").append(thumbnailSize).append(".jpg");
		}

		StringBuffer message = new StringBuffer();
		message.append("<img src=\"j2me\" dest=\"vnt\">");
		message.append(BitmapFont.buildIntTag("ch", channelId));
		message.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		message.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));
		message.append(BitmapFont.buildTag("il", buffer.toString()));
		message.append("</img>");
		return toUtf8Bytes(message);
	}

	/**
	 * One il tag per ref inside a single imgs message, answered as one feed for parseImageFeed.
	 */
	private byte[] buildImagesRequest(Vector imageRefs) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<imgs src=\"j2me\" dest=\"vnt\">");
		buffer.append(BitmapFont.buildIntTag("ch", channelId));
		buffer.append(BitmapFont.buildIntTag("id", DeviceChecker.userId));
		buffer.append(BitmapFont.buildTag("c", DeviceChecker.credentialToken));

		for (int i = 0; i < imageRefs.size(); i++) {
			String imageRef = imageRefs.elementAt(i).toString();
			buffer.append(BitmapFont.buildTag("il", imageRef));
		}

		buffer.append("</imgs>");
		return toUtf8Bytes(buffer);
	}

	/**
	 * Falls back to the platform default encoding if UTF-8 is unsupported.
	 */
	private static byte[] toUtf8Bytes(StringBuffer stringBuffer) {
		byte[] buffer;
		try {
			buffer = stringBuffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException err) {
			buffer = stringBuffer.toString().getBytes();
		}

		return buffer;
	}

	/**
	 * Stops all workers and nulls the shared tables; a new instance must be constructed before the
	 * static image methods are used again, as they read those tables.
	 */
	public final void release() {
		stopRetry();
		stopAll();
		loadingQueue = null;
		imageStates = null;
		images = null;
		socketWorker = null;
		imageWorker = null;
		retryWorker = null;
	}
}
