import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheckpointTest {

    @Test
    public void stageElevensCheckpointTeleportsToItsPartnerBesideThePortal() throws Exception {
        Emulator.continueStage(-7, 11, 0);
        // The checkpoints are under test, not the fight: the stage's enemies are struck down
        // first, as their blows would end the walk.
        for (Object enemy : (Object[]) Emulator.get(Emulator.combat(), "enemies")) {
            Emulator.set(enemy, "energy", 0);
        }
        Emulator.walkTo(271);
        Emulator.upInto(39);
        Emulator.await("the partner checkpoint", () -> Emulator.player("posY") == 191 && Emulator.player("posX") < 200);
        Emulator.walkTo(262);
        Emulator.upInto(40);
        Emulator.awaitScene(23);
        assertEquals(11, Emulator.num(Emulator.combat(), "state"));
    }
}
