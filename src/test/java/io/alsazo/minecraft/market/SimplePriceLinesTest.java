package io.alsazo.minecraft.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.junit.jupiter.api.Test;

class SimplePriceLinesTest {
    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count);
    }

    /** The first tooltip line of the stack that starts with prefix. */
    private static String line(ItemStack stack, String prefix) {
        List<Component> lines = SimplePriceLines.forStack(stack);
        return lines.stream().map(Component::getString).filter(s -> s.startsWith(prefix)).findFirst().orElse("");
    }

    private static String roiLine(String id, double stack, double shulk) {
        MarketLocalDb.INSTANCE.observeStackTotal(id, null, stack);
        MarketLocalDb.INSTANCE.observeShulk(id, shulk, 1728);
        return line(stack(id, 1), "§8");
    }

    /** "buy stacks → sell shulk" is stk→box, "buy shulk → sell stacks" box→stk. */
    @Test
    void shulkFlipsAreLabelledByDirection() {
        // 27 stacks at 1000 cost 27K; a shulk at 40K is +48%, one at 20K sells on as stacks for +35%.
        String up = roiLine("emerald", 1000, 40_000);
        assertEquals("§8stk→box §a+48% §8$27K→$40K", up);
        String down = roiLine("lapis_lazuli", 1000, 20_000);
        assertEquals("§8box→stk §a+35% §8$20K→$27K", down);
    }

    /** Fewer than 64 crafted blocks with only a stack price sell at stack ÷ 64, not at $0. */
    @Test
    void craftOfUnderAStackSellsAtTheStackPrice() {
        MarketLocalDb.INSTANCE.observeStackTotal("gold_ingot", null, 3);
        MarketLocalDb.INSTANCE.observeStackTotal("gold_block", null, 32);
        // 64 ingots at $3 make 7 blocks at $0.50
        assertEquals("§7craft→Block §a+17% §8$3.00→$3.50", line(stack("gold_ingot", 1), "§7craft"));
        ItemStack box = stack("shulker_box", 1);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(stack("gold_ingot", 64), stack("gold_ingot", 64))));
        assertEquals("§7→Block §a+17% §8$1.00", line(box, "§7→"));
    }
}
