/*
 * Row kinds; OtherItemAdapter switches on these to pick each row's layout and cast.
 */
package com.seldevex.george.siplan;

enum ListItemType
{SECTION, SECTION_WITH_CHECK, ENTITY, ENTITY_FANON, ENTITY_FANOFF, ENTITY_DELAY, ENTITY_SEQ, ENTITY_SET, ENTITY_TEMP, ENTITY_MAC, ENTITY_TYPE, ENTITY_VER};
