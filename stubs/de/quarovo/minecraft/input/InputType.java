// Stand-in for the maker's de.quarovo.minecraft library: how a player types input (CHAT: the next chat line).
package de.quarovo.minecraft.input;

public enum InputType {
	CHAT
}
