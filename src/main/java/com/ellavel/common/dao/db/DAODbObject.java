/*
 * Declares an abstract base class with no fields or methods of its own.
 */
package com.ellavel.common.dao.db;

public abstract class DAODbObject {
}
