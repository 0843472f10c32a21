/*
 * Extends ICoreDAO with access to the item DAO.
 */
package de.quarovo.bazaar.core.dao;

public interface IMCCoreDAO extends ICoreDAO {

	ItemDAO getItemDAO();
}
