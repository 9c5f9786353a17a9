/*
 * Follows a new game from the select screen. The intro wave in scene 21 fills the enemy array,
 * walks left and stops, and stage state 2 leads through scenes 1 and 14 to the car chase's dialog.
 * The dialog is read through GameCanvas's chapter, lineIndex, textEnd and currentText. The car is
 * then steered each of the four ways while the camera scrolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    static int text(String name) throws Exception {
        return Emulator.num("GameCanvas", name);
    }

    @Test
    public void introWaveWalksInThenTheCarChaseOpensWithItsDialog() throws Exception {
        Emulator.toSelectScreen(-7);
        Emulator.choose(0);
        Emulator.awaitScene(21);
        // The wave counts as spawned only once the array exists and its last slot holds an enemy.
        Emulator.await("the enemy wave", () -> {
            Object[] wave = (Object[]) Emulator.get(Emulator.combat(), "enemies");
            return wave != null && wave[wave.length - 1] != null;
        });
        Object first = ((Object[]) Emulator.get(Emulator.combat(), "enemies"))[0];
        Emulator.await("the wave to walk left", () -> Emulator.num(first, "posX") < 200);
        assertTrue((Boolean) Emulator.get(first, "facingLeft"));
        Emulator.await("the wave to stop", () -> Emulator.num(first, "requestedState") == 8);
        Emulator.awaitScene(1);
        assertEquals(2, Emulator.num(Emulator.combat(), "state"));
        Emulator.awaitScene(14);

        // The dialog: letter by letter, fire shows the rest of the page, then the next line.
        Emulator.awaitScene(10);
        assertEquals(4, text("chapter"));
        assertEquals(0, text("lineIndex"));
        int shown = text("textEnd");
        Emulator.await("more letters", () -> text("textEnd") > shown);
        String line = (String) Emulator.get("GameCanvas", "currentText");
        assertTrue(text("textEnd") < line.length());
        Emulator.tap(-5);
        Emulator.await("the rest of the line", () -> text("textEnd") == line.length());
        assertEquals(0, text("lineIndex"));
        Emulator.tap(-5);
        Emulator.await("the next line", () -> text("lineIndex") == 1);
        Emulator.finishDialog();
        assertEquals(7, Emulator.scene());

        int cameraX = Emulator.num("TileMap", "cameraX");
        Emulator.await("the camera to scroll", () -> Emulator.num("TileMap", "cameraX") > cameraX + 100);
        Object car = Emulator.get(Emulator.combat(), "battle");
        int y = Emulator.num(car, "posY");
        Emulator.press(-2);
        Emulator.await("the car to steer down", () -> Emulator.num(car, "posY") > y);
        Emulator.release(-2);
        int lower = Emulator.num(car, "posY");
        Emulator.press(-1);
        Emulator.await("the car to steer up", () -> Emulator.num(car, "posY") < lower);
        Emulator.release(-1);
        // Moves ahead and back are measured on screen, as posX minus cameraX, because the camera
        // keeps scrolling. For example, posX 300 with cameraX 280 is 20 on screen.
        int x = Emulator.num(car, "posX") - Emulator.num("TileMap", "cameraX");
        Emulator.press(-4);
        Emulator.await("the car to move ahead", () -> Emulator.num(car, "posX") - Emulator.num("TileMap", "cameraX") > x);
        Emulator.release(-4);
        int ahead = Emulator.num(car, "posX") - Emulator.num("TileMap", "cameraX");
        Emulator.press(-3);
        Emulator.await("the car to fall back", () -> Emulator.num(car, "posX") - Emulator.num("TileMap", "cameraX") < ahead);
        Emulator.release(-3);
    }
}
