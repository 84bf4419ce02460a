// Stand-in for the game server: a player's inventory; only its hotbar is kept.
package com.hypixel.hytale.server.core.inventory;

public class Inventory {
    private final ItemContainer hotbar = new ItemContainer(9);
    private short activeHotbarSlot;

    public short getActiveHotbarSlot() { return activeHotbarSlot; }

    public ItemStack getActiveHotbarItem() { return hotbar.getItemStack(activeHotbarSlot); }

    public ItemContainer getHotbar() { return hotbar; }

    public static class ItemContainer {
        private final ItemStack[] slots;

        public ItemContainer(int capacity) {
            slots = new ItemStack[capacity];
        }

        public ItemStack getItemStack(short slot) { return slots[slot]; }

        public void setItemStackForSlot(short slot, ItemStack itemStack) { slots[slot] = itemStack; }

        /** Takes quantity items away from the slot; the slot is empty once none are left. */
        public void removeItemStackFromSlot(short slot, int quantity) {
            ItemStack stack = slots[slot];
            if (stack == null) return;
            int left = stack.getQuantity() - quantity;
            slots[slot] = left > 0 ? new ItemStack(stack.getItemId(), left) : null;
        }
    }
}
