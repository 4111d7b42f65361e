package io.alsazo.minecraft.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SimplePriceLinesTest {
    private static String roiLine(String id, double stack, double shulk) {
        MarketLocalDb.INSTANCE.observeStackTotal(id, null, stack);
        MarketLocalDb.INSTANCE.observeShulk(id, shulk, 1728);
        List<Component> lines = SimplePriceLines.forStack(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))));
        return lines.stream().map(Component::getString).filter(s -> s.startsWith("§8")).findFirst().orElse("");
    }

    /** Issue 8.5: "buy stacks → sell shulk" is stk→box, "buy shulk → sell stacks" box→stk. */
    @Test
    void shulkFlipsAreLabelledByDirection() {
        // 27 stacks at 1000 cost 27K; a shulk at 40K is +48%, one at 20K sells on as stacks for +35%.
        String up = roiLine("emerald", 1000, 40_000);
        assertEquals("§8stk→box §a+48% §8$27K→$40K", up);
        String down = roiLine("lapis_lazuli", 1000, 20_000);
        assertEquals("§8box→stk §a+35% §8$20K→$27K", down);
    }
}
