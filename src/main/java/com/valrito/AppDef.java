package com.valrito;

/**
 * Definição estática de um aplicativo do catálogo.
 */
final class AppDef {
    final String id;
    final String name;
    final String glyph;   // texto curto que representa o ícone
    final int color;
    final String group;   // "", "office" ou "games"
    /**
     * Stores each value as given, without checks; Apps.byId matches ids by exact equality.
     */
    AppDef(String id, String name, String glyph, int color, String group) {
        this.id = id; this.name = name; this.glyph = glyph; this.color = color; this.group = group;
    }
}
