/*
 * An interface with no methods, so it sets no contract beyond the type.
 */
package com.ellavel.common.presentation.dto;

public interface DTOObject {
}
