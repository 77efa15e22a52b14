/*
 * Stand-in for the app store's billing service and the game's content server, which are not
 * rebuilt here. It answers from the data files in stubs/store: catalog.tsv lists the products
 * (id, name, price, info, puzzles info, tablet-only, hidden, volume file) and each volume file is
 * what a download of that product gives. Every product stays unpaid unless a test sets its state.
 */
package store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Store {
	public enum PurchaseState { UNPAID, PENDING, PAID }

	public static class Product {
		public String id;
		public String name;
		public String price;
		public String info;
		public String puzzlesInfo;
		public boolean tabletOnly;
		public boolean hidden;
		public String volumeFile;
	}

	private static final File FOLDER = new File("stubs/store");
	private static final HashMap<String, PurchaseState> states = new HashMap<>();

	public static ArrayList<Product> getCatalog() throws IOException {
		ArrayList<Product> catalog = new ArrayList<>();
		List<String> lines = Files.readAllLines(new File(FOLDER, "catalog.tsv").toPath());
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split("\t");
			Product product = new Product();
			product.id = fields[0];
			product.name = fields[1];
			product.price = fields[2];
			product.info = fields[3];
			product.puzzlesInfo = fields[4];
			product.tabletOnly = Boolean.parseBoolean(fields[5]);
			product.hidden = Boolean.parseBoolean(fields[6]);
			product.volumeFile = fields[7];
			catalog.add(product);
		}
		return catalog;
	}

	public static Product getProduct(String id) throws IOException {
		for (Product product : getCatalog()) {
			if (product.id.equals(id)) {
				return product;
			}
		}
		throw new IOException("no product " + id);
	}

	public static synchronized PurchaseState getPurchaseState(String id) {
		return states.getOrDefault(id, PurchaseState.UNPAID);
	}

	/**
	 * Only a test calls this: here nobody pays.
	 */
	public static synchronized void setPurchaseState(String id, PurchaseState state) {
		states.put(id, state);
	}

	public static InputStream openVolume(String id) throws IOException {
		return new FileInputStream(new File(FOLDER, getProduct(id).volumeFile));
	}
}
