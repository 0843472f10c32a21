/*
 * Holds the plugin's message texts, filled once from the responses file and then read as public
 * fields.
 */
package de.quarovo.bazaar;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.simpleyaml.configuration.file.YamlFile;

/**
 * The messages of the plugin. Every public String field is read from the responses file under
 * the field's name.
 */
public class Response {

	public String KTH_LARGEST_BUY_ORDER;
	public String KTH_SMALLEST_SELL_OFFER;
	public String SELL_OFFER_SETUP;
	public String BUY_ORDER_SETUP;
	public String ENQUIRY_FILLED;
	public String SOLD_INSTANTLY;
	public String BOUGHT_INSTANTLY;
	public String NO_BUY_ORDERS;
	public String NO_SELL_OFFERS;
	public String NO_MATCHING_BUY_ORDER;
	public String NO_MATCHING_SELL_OFFER;
	public String NOTHING_TO_SELL;
	public String NOTHING_TO_OFFER;
	public String INVENTORY_FULL;
	public String MAX_ENQUIRIES;
	public String INVALID_PRICE;
	public String ENTER_AMOUNT;
	public String AMOUNT_EMPTY;
	public String AMOUNT_NOT_NUMBER;
	public String AMOUNT_NOT_POSITIVE;
	public String COLLECTED_ITEMS;
	public String COLLECTED_COINS;
	public String COLLECTED_REMNANTS;
	public String NOTHING_TO_CLAIM;
	public String COLLECT_FAILED;
	public String CANCELLED_SELL_OFFER;
	public String CANCELLED_BUY_ORDER;
	public String CANCEL_CLAIM_FIRST;
	public String CANCEL_NOTHING_LEFT;
	public String CANCEL_NOT_FOUND;
	public String CANCEL_NO_ROOM;
	public String ONLY_PLAYERS;
	public String ERROR;

	public Response(YamlFile file) {
		// getFields sees only public fields, and non-String or static ones are skipped. A new
		// message therefore needs only a public String field and a key with the same name.
		for (Field field : Response.class.getFields()) {
			if (field.getType() != String.class || Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				field.set(this, file.getString(field.getName()));
			} catch (IllegalAccessException e) {
				// Rethrown unchecked, so a failure stops loading and the constructor needs no
				// throws clause.
				throw new IllegalStateException(e);
			}
		}
	}
}
