// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.save;

import com.fs.starfarer.campaign.CampaignEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Saves the sector to a file and loads it back as the current sector. */
public class CampaignGameManager {
    public void save(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(CampaignEngine.getInstance());
        }
    }

    public void load(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            CampaignEngine.setInstance((CampaignEngine) in.readObject());
        }
    }
}
