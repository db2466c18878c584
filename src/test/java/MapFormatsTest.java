/*
 * Checks that the nine battle maps and the intro animation load, draw and play without error. The
 * first test checks each map's size, its single gate and base and its buildable tiles, then walks
 * enemies from the gate until they reach the base. Other tests draw every view position of each
 * map with its tile sheet and re-read a map whose header holds a non-ASCII name. One test cuts a
 * tile sheet into tiles, and the last plays each action of the intro animation frame by frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MapFormatsTest {

	private Phone phone;
	private Graphics screen;

	@Before
	public void phone() {
		phone = Phone.fresh();
		screen = Image.createImage(320, 240).getGraphics();
	}

	@Test
	public void everyBattleMapLeadsEnemiesFromTheGateToTheBaseWithRoomToBuild() {
		// One loaded battle serves every map: its map field is replaced before each walk, so
		// enemies move on the map under test.
		GameStage battle = Battlefield.load(phone, 0);
		for (int n = 1; n <= 9; n++) {
			TileMapRenderer map = new TileMapRenderer("/map/map" + n + ".sce", (byte) 0);
			String name = "map" + n;
			assertTrue(name + ": 10 to 40 tiles a side", map.cols >= 10 && map.cols <= 40 && map.rows >= 10 && map.rows <= 40);
			int gates = 0;
			int bases = 0;
			int buildable = 0;
			for (int col = 0; col < map.cols; col++) {
				for (int row = 0; row < map.rows; row++) {
					// Attributes 5 to 8 mark a gate and 9 the base; each map must hold exactly one
					// tile of each kind.
					gates += map.getAttribute(col, row) >= 5 && map.getAttribute(col, row) <= 8 ? 1 : 0;
					bases += map.getAttribute(col, row) == 9 ? 1 : 0;
					buildable += buildable(map, col, row) ? 1 : 0;
				}
			}
			assertEquals(name + ": one gate", 1, gates);
			assertEquals(name + ": one base", 1, bases);
			assertTrue(name + ": room for units", buildable >= 10);

			battle.map = map;
			int[] base = Battlefield.find(map, 9);
			// Each gate attribute is tried, and find throws an AssertionError when the map has
			// none, so only the map's own gate is walked, once by enemy type 0 and once by type 5.
			for (int attribute = 5; attribute <= 8; attribute++) {
				for (int type = 0; type <= 5; type += 5) {
					int[] gate;
					try {
						gate = Battlefield.find(map, attribute);
					} catch (AssertionError otherGate) {
						continue;
					}
					// The last argument runs 1 to 4 for gate attributes 5 to 8.
					Enemy enemy = Battlefield.enemy(battle, type, gate[0], gate[1], 0, attribute - 4);
					int ticks = 0;
					// The walk ends once the enemy is less than 32 pixels from the base on both
					// axes.
					while (Math.abs(enemy.posX - base[0]) >= 32 || Math.abs(enemy.posY - base[1]) >= 32) {
						enemy.update();
						assertTrue(name + ": speed " + Enemy.getSpeed(enemy.type) + " off the map at " + enemy.posX + "," + enemy.posY,
								enemy.posX >= 0 && enemy.posY >= 0 && enemy.posX < map.getPixelWidth() && enemy.posY < map.getPixelHeight());
						// The cap grows with the map: a 20 by 20 map allows 12800 ticks, so a path
						// that loops fails here instead of hanging the run.
						assertTrue(name + ": the way never ends", ++ticks < map.cols * map.rows * 32);
					}
				}
			}
		}
	}

	@Test
	public void everyBattleMapIsDrawnFromItsTileSheet() {
		for (int n = 1; n <= 9; n++) {
			TileMapRenderer map = new TileMapRenderer("/map/map" + n + ".sce", (byte) 0);
			// Three maps share each sheet: (n + 2) / 3 gives sheet 1 for maps 1 to 3, 2 for maps 4
			// to 6 and 3 for maps 7 to 9.
			map.splitImages(new Image[] {ImageLoader.loadImage("map/mapres" + ((n + 2) / 3))});
			map.setViewSize(320, 240);
			// The view steps 32 pixels at a time across every position that keeps a whole 320 by
			// 240 view on the map.
			for (int y = 0; y <= map.getPixelHeight() - 240; y += 32) {
				for (int x = 0; x <= map.getPixelWidth() - 320; x += 32) {
					map.setViewPosition(x, y);
					map.paint(screen);
				}
			}
		}
	}

	@Test
	public void aMapNamedInChineseInTheIndexIsReadWhole() throws Exception {
		// Reads map1's header fields in order, then the long that gives the body's length, and
		// keeps the body bytes.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/map1.sce"));
		in.readInt();
		in.readByte();
		in.readUTF();
		byte[] body = new byte[(int) in.readLong()];
		in.readFully(body);
		// The copy goes into the map folder under the test classpath root, so the same resource
		// path scheme finds it.
		File folder = new File(new File(getClass().getResource("/").toURI()), "map");
		folder.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "named.sce")));
		out.writeInt(1396917574);
		out.writeByte(1);
		// writeUTF stores each of these three characters as three bytes, so the header is a
		// different length from map1's and the reader must honour the stored length.
		out.writeUTF("\u5730\u56fe\u4e00");
		out.writeLong(body.length);
		out.write(body);
		out.close();
		TileMapRenderer map1 = new TileMapRenderer("/map/map1.sce", (byte) 0);
		TileMapRenderer named = new TileMapRenderer("/map/named.sce", (byte) 0);
		// Same size and same attribute on every tile show the body was read whole after the longer
		// name.
		assertEquals(map1.cols, named.cols);
		assertEquals(map1.rows, named.rows);
		for (int col = 0; col < map1.cols; col++) {
			for (int row = 0; row < map1.rows; row++) {
				assertEquals(map1.getAttribute(col, row), named.getAttribute(col, row));
			}
		}
	}

	@Test
	public void aTileSheetIsCutIntoTheWholeTilesTheMapIsDrawnWith() {
		TileMapRenderer map = new TileMapRenderer("/map/map1.sce", (byte) 0);
		Battlefield.set(map, "tileWidth", Byte.valueOf((byte) 16));
		// A 100 by 70 sheet does not divide evenly into tiles, so the split must drop partial
		// tiles.
		map.splitImages(new Image[] {Image.createImage(100, 70)});
		Image[] tiles = ((Image[][]) Battlefield.get(map, "tileImages"))[0];
		int width = map.getPixelWidth() / map.cols;
		int height = map.getPixelHeight() / map.rows;
		// Only whole tiles count: with a width of 16, 100 / 16 gives 6 columns and the 4 leftover
		// pixels make no tile.
		assertEquals((100 / width) * (70 / height), tiles.length);
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(width, tiles[i].getWidth());
			assertEquals(height, tiles[i].getHeight());
		}
	}

	@Test
	public void theIntroAnimationIsReadAndPlaysEveryFrameOfEveryAction() throws Exception {
		for (int load = 0; load < 2; load++) {
			// Both values of the loader's flag are tried, each on a fresh load.
			MapData data = TileMapLoader.loadTileMap("/cg/cg.anu", load == 1, ResourceLoader.getInstance());
			assertEquals("an image set per image", data.moduleStarts.length, data.imageSets.size());
			MapSprite cg = new MapSprite(data, 160, 120);
			cg.loopCount = 0;
			// pairs holds two ints per action, its first record index and its record count;
			// records holds four ints per record, the second being how many ticks it shows.
			for (int action = 0; action < data.pairs.length / 2; action++) {
				cg.setAction(action);
				for (int record = 0; record < data.pairs[action * 2 + 1]; record++) {
					cg.paint(screen);
					/**
					 * A record with zero ticks still gets one update, so playback moves on to the
					 * next record.
					 */
					for (int t = 0; t < Math.max(1, data.records[(data.pairs[action * 2] + record) * 4 + 1]); t++) {
						cg.update();
					}
				}
			}
		}
	}

	/** GameStage.canBuildAt: a tile of some layer lets units stand, none forbids it. */
	private static boolean buildable(TileMapRenderer map, int col, int row) {
		// A tile value of 0 is empty and is skipped; flag 64 on any layer forbids building, and
		// otherwise some layer needs flag 1.
		boolean allowed = false;
		for (int layer = 0; layer < map.layers; layer++) {
			int tile = map.getTile(layer, col, row);
			if (tile >= 1 && map.hasFlag(tile, (byte) 64)) {
				return false;
			}
			allowed |= tile >= 1 && map.hasFlag(tile, (byte) 1);
		}
		return allowed;
	}
}
