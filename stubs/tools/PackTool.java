/*
 * A small tool of this project's own: it writes a region package (the program of the region's
 * small maps and its named files) from the readable region source in stubs/regions. The jar's
 * /200.pkge is written by it, and the server stand-in builds its answers with it.
 *
 *   java -cp target/classes tools.PackTool stubs/regions/200.txt src/main/resources/200.pkge
 */
package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import unnamed.Game;

public final class PackTool {

	/** A region: its program and its named files. */
	public static final class Region {
		public byte[] program;
		public Vector names = new Vector();
		public Vector files = new Vector();
	}

	public static void main(String[] args) throws IOException {
		FileOutputStream out = new FileOutputStream(args[1]);
		out.write(body(compile(new File(args[0])), null));
		out.close();
	}

	/**
	 * Reads a region source: one statement a line (see stubs/regions/200.txt).
	 */
	public static Region compile(File source) throws IOException {
		Region region = new Region();
		ByteArrayOutputStream program = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(program);
		// the four parts of the small map being read: tiles, sprites, settings, events
		ByteArrayOutputStream[] parts = null;
		ByteArrayOutputStream guards = null, triggers = null, event = null;
		int guardCount = 0, triggerCount = 0, eventCount = 0, commandCount = 0;
		List lines = Files.readAllLines(source.toPath(), java.nio.charset.StandardCharsets.UTF_8);
		lines.add("end");
		for (int l = 0; l < lines.size(); l++) {
			String line = ((String) lines.get(l)).trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] t = line.split("\\s+");
			String word = t[0];
			if ((word.equals("map") || word.equals("end") || word.equals("event")) && event != null) {
				data(parts[3]).writeByte(commandCount);
				parts[3].write(event.toByteArray());
				event = null;
			}
			if ((word.equals("map") || word.equals("end")) && parts != null) {
				DataOutputStream settings = data(parts[2]);
				settings.writeByte(guardCount);
				settings.write(guards.toByteArray());
				settings.writeByte(triggerCount);
				settings.write(triggers.toByteArray());
				byte[] events = parts[3].toByteArray();
				parts[3].reset();
				parts[3].write(eventCount);
				parts[3].write(events);
				for (int i = 0; i < 4; i++) {
					out.writeShort(parts[i].size());
					out.write(parts[i].toByteArray());
				}
				parts = null;
			}
			if (word.equals("region")) {
				out.writeShort(Integer.parseInt(t[1]));
				out.writeByte(Integer.parseInt(t[2]));
				out.writeByte(Integer.parseInt(t[3]));
			} else if (word.equals("file")) {
				region.names.addElement(t[1]);
				region.files.addElement(Files.readAllBytes(new File(source.getParentFile(), t[2]).toPath()));
			} else if (word.equals("map")) {
				parts = new ByteArrayOutputStream[] { new ByteArrayOutputStream(),
					new ByteArrayOutputStream(), new ByteArrayOutputStream(),
					new ByteArrayOutputStream() };
				guards = new ByteArrayOutputStream();
				triggers = new ByteArrayOutputStream();
				guardCount = triggerCount = eventCount = 0;
				parts[1].write(0);
			} else if (word.equals("tiles")) {
				// the sheet, then the rows that follow: '#' blocked and not drawn, '.' floor
				Vector rows = new Vector();
				while (((String) lines.get(l + 1)).trim().startsWith("row ")) {
					rows.addElement(((String) lines.get(++l)).trim().substring(4).trim());
				}
				DataOutputStream tiles = data(parts[0]);
				tiles.writeUTF(t[1]);
				tiles.writeByte(((String) rows.elementAt(0)).length());
				tiles.writeByte(rows.size());
				for (int r = 0; r < rows.size(); r++) {
					String row = (String) rows.elementAt(r);
					for (int c = 0; c < row.length(); c++) {
						tiles.writeByte(row.charAt(c) == '#' ? 0xff : 0);
					}
				}
			} else if (word.equals("sight")) {
				for (int i = 1; i <= 3; i++) {
					parts[2].write(Integer.parseInt(t[i]));
				}
			} else if (word.equals("entry")) {
				parts[2].write(Integer.parseInt(t[1]));
			} else if (word.equals("sprite")) {
				// id class type sheet frameWidth frameHeight x y direction speed
				// boundsX boundsY boundsWidth boundsHeight active event
				byte[] sprite = parts[1].toByteArray();
				sprite[0]++;
				parts[1].reset();
				parts[1].write(sprite);
				DataOutputStream s = data(parts[1]);
				for (int i = 1; i < t.length; i++) {
					if (i == 4) {
						s.writeUTF(t[i]);
					} else {
						s.writeByte(Integer.parseInt(t[i]));
					}
				}
			} else if (word.equals("guard")) {
				// id mode, then the path's tiles as x,y
				guardCount++;
				guards.write(Integer.parseInt(t[1]));
				guards.write(Integer.parseInt(t[2]));
				guards.write(t.length - 3);
				for (int i = 3; i < t.length; i++) {
					String[] xy = t[i].split(",");
					guards.write(Integer.parseInt(xy[0]));
					guards.write(Integer.parseInt(xy[1]));
				}
			} else if (word.equals("trigger")) {
				triggerCount++;
				for (int i = 1; i <= 3; i++) {
					triggers.write(Integer.parseInt(t[i]));
				}
			} else if (word.equals("event")) {
				event = new ByteArrayOutputStream();
				eventCount++;
				commandCount = 0;
			} else if (word.equals("do")) {
				// the command number, then its arguments as Game.COMMAND_ARGS lists them
				commandCount++;
				DataOutputStream c = data(event);
				int op = Integer.parseInt(t[1]);
				c.writeByte(op);
				String args = Game.COMMAND_ARGS[op];
				for (int i = 0; i < args.length(); i++) {
					String v = t[i + 2];
					switch (args.charAt(i)) {
					case 'b':
						c.writeByte(Integer.parseInt(v));
						break;
					case 'u':
						c.writeUTF(v.replace("\\n", "\n").replace('_', ' '));
						break;
					case 's':
						c.writeShort(Integer.decode(v).intValue());
						break;
					default:
						c.writeBoolean(Boolean.valueOf(v).booleanValue());
					}
				}
			} else if (!word.equals("end")) {
				throw new IOException(source + ":" + (l + 1) + ": " + line);
			}
		}
		region.program = program.toByteArray();
		return region;
	}

	/**
	 * The package body: the program, then the named files; a "save" entry is added when given.
	 */
	public static byte[] body(Region region, byte[] save) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(region.program.length);
		out.write(region.program);
		int count = region.names.size() + (save == null ? 0 : 1);
		out.writeShort(0);
		out.writeShort(count);
		for (int i = 0; i < region.names.size(); i++) {
			out.writeUTF((String) region.names.elementAt(i));
		}
		if (save != null) {
			out.writeUTF("save");
		}
		for (int i = 0; i < region.files.size(); i++) {
			byte[] file = (byte[]) region.files.elementAt(i);
			out.writeShort(file.length);
			out.write(file);
		}
		if (save != null) {
			out.writeShort(save.length);
			out.write(save);
		}
		return bytes.toByteArray();
	}

	private static DataOutputStream data(ByteArrayOutputStream bytes) {
		return new DataOutputStream(bytes);
	}
}
