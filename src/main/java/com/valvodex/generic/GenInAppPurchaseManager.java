/*
 * Keeps the family's volumes in step with the store. downloadCatalog reads the catalog on the
 * single worker thread, creates volumes it has not seen, sets their missing and pending flags from
 * the purchase state, then fetches each product's metadata in turn on that same thread. Store
 * answers are written into the volumes and saved through Family.updateVolume. Each outcome is
 * posted through the shared notification center with the productId as user info, so screens react
 * on the main thread. The downloadingMetadata set is shared by the worker and main threads, and
 * purchases and downloads end in volumeParser, which replaces a volume's puzzles with those of the
 * store's file.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import store.Store;

/**
 * The volumes that the store sells: the catalog, each product's metadata, purchases and
 * downloads. The store's answers are awaited on a worker thread; what changes is posted as
 * notifications whose user info holds the productId.
 */
public class GenInAppPurchaseManager {
	/**
	 * Every puzzle of a newly parsed file starts from this save, including when the file replaces
	 * puzzles that already had saves.
	 */
	private static final String NEW_SAVE = "<save solved=\"false\"></save>";
	private static final GenInAppPurchaseManager sharedManager = new GenInAppPurchaseManager();
	/**
	 * A single thread, so catalog reads, metadata fetches and downloads run one after another in
	 * the order they are queued.
	 */
	static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Holds the product ids whose metadata request is in flight; it is synchronized because the
	 * worker adds ids and the main thread removes them.
	 */
	private final Set<String> downloadingMetadata = Collections.synchronizedSet(new HashSet<String>());

	public static GenInAppPurchaseManager getSharedManager() {
		return sharedManager;
	}

	/**
	 * Gives the volume the puzzles of a volume file, each puzzle element as its data and each
	 * with a new save.
	 */
	public static void volumeParser(InputStream input, GenVolumesManager.Volume volume) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException, TransformerException {
		// Selects every puzzle element directly under the root volume element, in document order;
		// a file with none leaves the volume with no puzzles.
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("/volume/puzzle",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input), XPathConstants.NODESET);
		// Serializes each puzzle element back to text; without the XML declaration each stored
		// data string begins at the puzzle element itself.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// Clearing first makes a repeated download replace the puzzle list instead of appending a
		// second copy.
		volume.getPuzzles().clear();
		for (int i = 0; i < nodes.getLength(); i++) {
			StringWriter data = new StringWriter();
			// Serializing the node alone keeps the puzzle element with its attributes and children
			// as one string.
			transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(data));
			volume.getPuzzles().add(new GenVolumesManager.Puzzle(data.toString(), NEW_SAVE));
		}
	}

	/**
	 * Returns true from just before systemProductUpdateBegin until the main-thread callback for
	 * that product has run.
	 */
	public boolean isDownloadingProductMetadata(String productId) {
		return downloadingMetadata.contains(productId);
	}

	/**
	 * Adds the catalog's products to the family, posts systemCatalogUpdated, then updates each
	 * product's metadata.
	 */
	public void downloadCatalog() {
		// The Store calls in this task run on the worker, not on the main thread.
		worker.execute(() -> {
			ArrayList<Store.Product> catalog;
			try {
				catalog = Store.getCatalog();
			} catch (IOException ex) {
				// A failed catalog read ends the task without posting anything, so observers of
				// systemCatalogUpdated are not called.
				Log.d("catalog not read: " + ex);
				return;
			}
			GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
			for (Store.Product product : catalog) {
				GenVolumesManager.Volume volume = family.getVolumeWithId(product.id);
				// Only a volume unknown to the family takes its name and its tablet-only and
				// hidden flags from the catalog; a known volume keeps its own, so a volume the
				// user unhid stays unhidden.
				if (volume == null) {
					volume = GenVolumesManager.getSharedManager().newVolume(product.id);
					volume.setName(product.name);
					volume.setTabletOnly(product.tabletOnly);
					volume.setIsHidden(product.hidden);
				}
				Store.PurchaseState state = Store.getPurchaseState(product.id);
				// Missing means paid for but without puzzles: PAID with 0 puzzles gives true, and
				// PAID with puzzles already parsed gives false.
				volume.setIsMissing(state == Store.PurchaseState.PAID && volume.getPuzzlesCount() == 0);
				volume.setIsPending(state == Store.PurchaseState.PENDING);
				// Adds a new volume to the family and writes it to disk; for a known volume it
				// rewrites its file.
				family.updateVolume(volume);
			}
			// Posted after every catalog volume is in the family, so a refresh on this
			// notification sees the whole catalog; productId is null in its user info.
			post("systemCatalogUpdated", null);
			// Metadata is fetched one product at a time on this same worker thread, after the
			// catalog notification.
			for (Store.Product product : catalog) {
				updateProductMetadata(product.id);
			}
		});
	}

	/**
	 * The product counts as downloading from the begin notification until the main thread takes
	 * the store's answer into the volume.
	 */
	private void updateProductMetadata(String productId) {
		// The id is added before the begin notification, so an observer of that notification
		// already sees the product as downloading.
		downloadingMetadata.add(productId);
		post("systemProductUpdateBegin", productId);
		Store.Product answer;
		try {
			answer = Store.getProduct(productId);
		} catch (IOException ex) {
			// A failed read is carried as null and reported as systemProductUpdateFailure on the
			// main thread.
			answer = null;
		}
		// An effectively final copy, so the lambda can capture it.
		Store.Product product = answer;
		// The set removal and the volume changes both happen on the main thread, in order with the
		// screens' reads of the volume.
		new Handler(Looper.getMainLooper()).post(() -> {
			downloadingMetadata.remove(productId);
			if (product == null) {
				post("systemProductUpdateFailure", productId);
				return;
			}
			GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
			volume.setPrice(product.price);
			volume.setInfo(product.info);
			volume.setPuzzlesInfo(product.puzzlesInfo);
			GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
			post("systemProductUpdateSuccess", productId);
		});
	}

	/**
	 * Adds nothing of its own; the store is only asked for the product's state.
	 */
	public void purchase(String productId) {
		updateProductState(productId);
	}

	/**
	 * Asks the store how the product stands: pending marks the volume pending, paid marks it
	 * missing and downloads it, unpaid changes nothing.
	 */
	public void updateProductState(String productId) {
		// Runs on the caller's thread, unlike download, which this method may queue on the worker.
		GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
		GenVolumesManager.Volume volume = family.getVolumeWithId(productId);
		Store.PurchaseState state = Store.getPurchaseState(productId);
		if (state == Store.PurchaseState.PENDING) {
			volume.setIsPending(true);
			family.updateVolume(volume);
		} else if (state == Store.PurchaseState.PAID) {
			volume.setIsMissing(true);
			family.updateVolume(volume);
			// Queued on the worker, so this method returns before the volume file is read.
			download(productId);
		}
	}

	/**
	 * Installs the product's volume file; posts systemProductPurchaseSuccess or
	 * systemProductDownloadFailure.
	 */
	public void download(String productId) {
		worker.execute(() -> {
			GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
			GenVolumesManager.Volume volume = family.getVolumeWithId(productId);
			// try-with-resources closes the store stream whether parsing succeeds or fails.
			try (InputStream input = Store.openVolume(productId)) {
				volumeParser(input, volume);
				// The flags change only after volumeParser returns; progress is then computed from
				// the new puzzles with their fresh saves.
				volume.setIsPurchased(true);
				volume.setIsMissing(false);
				volume.setIsPending(false);
				volume.calculateProgress();
				family.updateVolume(volume);
				post("systemProductPurchaseSuccess", productId);
			} catch (Exception ex) {
				Log.d("volume not downloaded: " + productId + " " + ex);
				post("systemProductDownloadFailure", productId);
			}
		});
	}

	/**
	 * Every notification from this class carries a map with the single key productId, which may be
	 * null, as for the catalog notification; the sender is this manager.
	 */
	private void post(String name, String productId) {
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("productId", productId);
		GenNotificationCenter.getSharedCenter().postNotification(name, this, userInfo);
	}
}
